package com.altatix.library

import app.library.LibraryIndex
import java.nio.file.Files
import java.util.zip.ZipFile

/** Finds the lines of library files that hold a text, ignoring case. */
object TextSearch {

    /** A matching [line] (1-based) of the file at [path], with its [text]. */
    data class Hit(
        val id: String,
        val library: FoundLibrary,
        val path: String,
        val line: Int,
        val text: String,
    )

    /** The first hits, with the [total] of matching lines and a note when either is partial. */
    data class Result(
        val hits: List<Hit>,
        val total: Int,
        val complete: Boolean,
        val note: String?,
    )

    /**
     * Searches every indexed text file of [libraries], in the order given, for the trimmed [query];
     * the first [limit] matching lines are the hits.
     */
    fun search(
        query: String,
        libraries: List<Triple<String, FoundLibrary, LibraryIndex>>,
        limit: Int,
    ): Result {
        val needle = query.trim()
        val hits = ArrayList<Hit>()
        var total = 0
        for ((id, library, index) in libraries) {
            forEachFile(library.store, index) { path, bytes ->
                // A NUL byte marks a file that is not text, such as a class file.
                if (bytes.contains(0.toByte())) return@forEachFile
                String(bytes).lineSequence().forEachIndexed { number, line ->
                    if (line.contains(needle, ignoreCase = true)) {
                        total++
                        if (hits.size < limit) hits += Hit(id, library, path, number + 1, line)
                    }
                }
            }
        }
        // An index that does not cover its whole library makes the search incomplete.
        val complete = libraries.none { (_, _, index) -> index.truncated }
        val note = when {
            total > hits.size -> "The first ${hits.size} of $total."
            !complete -> "Some libraries are larger than can be searched whole."
            else -> null
        }
        return Result(hits, total, complete, note)
    }

    /** Reads each indexed file of [store]; one that cannot be read is passed over. */
    private fun forEachFile(store: LibraryStore, index: LibraryIndex, read: (String, ByteArray) -> Unit) {
        when (store) {
            is LibraryStore.Archive -> runCatching {
                ZipFile(store.file.toFile()).use { zip ->
                    for (path in index.paths) {
                        val entry = zip.getEntry(path) ?: continue
                        read(path, zip.getInputStream(entry).use { it.readBytes() })
                    }
                }
            }

            is LibraryStore.Folder, is LibraryStore.Picked -> for (path in index.paths) {
                runCatching { Files.readAllBytes(store.place.resolve(path)) }.onSuccess { read(path, it) }
            }
        }
    }
}
