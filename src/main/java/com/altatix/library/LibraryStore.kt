package com.altatix.library

import app.library.CodedException
import app.library.LibraryIndex
import java.io.IOException
import java.net.URI
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipFile
import kotlin.io.path.name
import kotlin.use

/**
 * One place the library reads files from: a real folder, a set of entries picked from a
 * folder, or the inside of a zip archive. Each store gives a listing, a sorted list of
 * every path, and a file URI.
 */
sealed interface LibraryStore {

    /** The folder or file this store reads from. */
    val place: Path

    /** The files and folders directly under [path] (a root-relative directory, "" for the top). */
    fun list(path: String): List<LibraryEntry>

    /** A `URI` the file at [path] can be fetched from. */
    fun uri(path: String): String

    /** Every file under this root, root-relative and sorted, stopping once [limit] are found. */
    fun index(limit: Int = 200_000): LibraryIndex

    /**
     * A real folder under the library root. Every path is sanitized and every resolved
     * location is checked to stay inside [dir], so a ".." in a request can't reach
     * other folders.
     */
    data class Folder(val dir: Path) : LibraryStore {
        /**
         * Resolved once, on first use, and toRealPath throws if the folder is gone by then.
         * Comparing real paths keeps the check in inside() working when dir itself is reached
         * through a link.
         */
        private val real: Path by lazy { dir.toRealPath() }

        override val place = dir

        override fun list(path: String): List<LibraryEntry> {
            val target = inside(path)
            if (!Files.isDirectory(target)) throw CodedException(404, "That folder is no longer in the library.")
            return Files.list(target).use { stream ->
                stream
                    // Hide repository and Finder metadata.
                    .filter { it.name != ".git" && it.name != ".DS_Store" }
                    .map { child ->
                        LibraryEntry(
                            name = child.name,
                            path = PathHelper.join(path, child.name),
                            folder = Files.isDirectory(child),
                        )
                    }.toList()
            }.let(LibraryEntry::sortedEntries)
        }

        override fun uri(path: String): String {
            val target = inside(path)
            if (!Files.isRegularFile(target)) throw CodedException(404, "That file is no longer in the library.")
            return target.toUri().toString()
        }

        /** Walks every file under the folder, skipping directories named in [skipNames]. */
        override fun index(limit: Int): LibraryIndex = PathHelper.collect(real, "", limit)

        /** The path resolved against [dir], or rejected if it steps outside it. */
        private fun inside(path: String): Path {
            val inside = real.resolve(PathHelper.sanitize(path)).normalize()
            // A missing file can't resolve its links, so fall back to the plain path.
            val checked = if (Files.exists(inside)) inside.toRealPath() else inside
            // Path.startsWith compares whole name elements, so a sibling such as "/lib2" never
            // passes for "/lib". Both sides are real paths, so a link inside the folder that
            // points elsewhere is rejected too.
            if (!checked.startsWith(real)) throw CodedException(400, "That path is not in the library.")
            return checked
        }
    }

    /**
     * Entries picked from one folder, served together as one place. Their names sit at the
     * root, and only paths under a picked name can be listed or read.
     */
    data class Picked(val dir: Path, val names: List<String>) : LibraryStore {
        private val folder = Folder(dir)

        /** The picked names this store can actually serve: those that are already a clean
         *  single path segment. */
        private val tops: List<String>
            get() = names.filter {
                // Keeps only names that sanitize leaves unchanged and that have no slash or colon.
                // For example, "/a" sanitizes to "a" and "a/b" keeps its slash, so both are
                // dropped. A name that sanitize rejects becomes null and is dropped. This is
                // recomputed on every read.
                runCatching { PathHelper.sanitize(it) }.getOrNull() == it && '/' !in it && ':' !in it
            }

        override val place = dir

        override fun list(path: String): List<LibraryEntry> {
            // "" and "/" both sanitize to "", the top level, which shows only the picks that exist
            // now.
            if (PathHelper.sanitize(path).isEmpty()) {
                return tops
                    .mapNotNull { name ->
                        val target = dir.resolve(name)
                        if (Files.exists(target)) {
                            LibraryEntry(name, name, Files.isDirectory(target))
                        } else {
                            null
                        }
                    }.let(LibraryEntry::sortedEntries)
            }
            // Checks the first segment against the picks, and folder.list then keeps the result
            // inside dir.
            require(path)
            return folder.list(path)
        }

        override fun uri(path: String): String {
            require(path)
            return folder.uri(path)
        }

        override fun index(limit: Int): LibraryIndex {
            val paths = mutableListOf<String>()
            var truncated = false
            for (name in tops) {
                val target = dir.resolve(name)
                // Links are not followed here, so a picked link to a folder is neither walked nor
                // added. A link to a file still passes the regular-file check below.
                if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                    // Only the budget that's left.
                    val sub = PathHelper.collect(target, name, limit - paths.size)
                    paths += sub.paths
                    truncated = truncated || sub.truncated
                } else if (Files.isRegularFile(target)) {
                    paths += name
                }
                if (paths.size >= limit) {
                    truncated = true
                    break
                }
            }
            // Each pick's paths are sorted, but their concatenation is not, so the whole list is
            // sorted again.
            return LibraryIndex(paths.sorted(), truncated)
        }

        /** A request must start with a name that was actually picked. */
        private fun require(path: String) {
            val top = PathHelper.sanitize(path).substringBefore('/')
            if (top !in tops) throw CodedException(400, "That path is not in the library.")
        }
    }

    /** The files inside a zip archive, each served through a `jar:` URI. */
    data class Archive(val file: Path) : LibraryStore {
        override val place = file

        /**
         * Reads the whole archive again on each call.
         */
        override fun list(path: String): List<LibraryEntry> = list(path, index())

        /** The listing, against an index the caller already has, so the archive isn't read again. */
        fun list(path: String, index: LibraryIndex): List<LibraryEntry> {
            val safePath = PathHelper.sanitize(path)
            val entries = index.listDirectory(safePath)
            // An empty top level is a valid empty listing. Only a named folder with nothing under
            // it is missing.
            if (entries.isEmpty() && safePath.isNotEmpty()) throw CodedException(404, "That folder is not in the archive.")
            return entries
        }

        override fun uri(path: String): String = uri(path, index())

        fun uri(path: String, index: LibraryIndex): String {
            val safe = PathHelper.sanitize(path)
            if (!index.containsPath(safe)) throw CodedException(404, "That file is not in the archive.")
            // The entry part is percent-encoded, as the archive's own file URI is.
            return "jar:${file.toUri()}!" + URI(null, null, "/$safe", null).toASCIIString()
        }

        override fun index(limit: Int): LibraryIndex = ZipFile(file.toFile()).use { zip ->
            val paths = mutableListOf<String>()
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                // Sanitized paths never start with a slash, so entry names are trimmed the same
                // way to match.
                val name = entry.name.trimStart('/')
                // A name that escapes or hides can't be addressed by a path, so it can't
                // be listed either. Anything listed here has to be fetchable from [uri].
                if (name.isEmpty() || name.split('/').any { it == ".." || it == "." || it.isEmpty() }) {
                    continue
                }
                paths += name
                // Returning from use still closes the archive.
                if (paths.size >= limit) return@use LibraryIndex(paths.sorted(), truncated = true)
            }
            LibraryIndex(paths.sorted())
        }
    }

    /** Path logic shared by every store. */
    companion object PathHelper {
        /**
         * Trims slashes and rejects "..", empty segments, ".", backslashes and null bytes,
         * whether or not they point anywhere real.
         */
        fun sanitize(path: String): String {
            // For example, "/a/b/" becomes "a/b", "a//b" and "a/../b" are rejected, and "/"
            // becomes "".
            val clean = path.trim('/')
            if (clean.isEmpty()) return ""
            val segments = clean.split('/')
            val unsafe = clean.contains('\\') || clean.contains('\u0000') ||
                segments.any { it.isEmpty() || it == "." || it == ".." }
            if (unsafe) throw CodedException(400, "That path is not in the library.")
            return clean
        }

        /** Joins a [parent] path with one child [name]. */
        private fun join(parent: String, name: String): String =
            if (parent.isEmpty()) name else "$parent/$name"

        /**
         * Collects the root-relative paths under [root], each prefixed with [prefix], up
         * to [limit]. A file that can't be visited is skipped.
         */
        fun collect(root: Path, prefix: String, limit: Int): LibraryIndex {
            val paths = mutableListOf<String>()
            var truncated = false
            // Nothing left to list.
            if (limit <= 0) return LibraryIndex(emptyList(), truncated = true)

            val visitor = object : SimpleFileVisitor<Path>() {
                // The root itself is always entered, even if its name is in skipNames.
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != root && dir.name in skipNames) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // walkFileTree does not follow links by default, so a link arrives here with
                    // its own attributes and is left out.
                    if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                    // Joins name elements with "/" whatever the platform separator is, matching
                    // the paths sanitize accepts.
                    val relative = root.relativize(file).joinToString("/")
                    paths += if (prefix.isEmpty()) relative else "$prefix/$relative"
                    // Reaching the limit exactly marks the index truncated even when no file was
                    // left.
                    if (paths.size >= limit) {
                        truncated = true
                        return FileVisitResult.TERMINATE
                    }
                    return FileVisitResult.CONTINUE
                }

                // An unreadable file or folder is skipped instead of ending the whole walk, which
                // the default visitor would do by throwing.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE
            }
            Files.walkFileTree(root, visitor)
            return LibraryIndex(paths.sorted(), truncated)
        }

        /** Directory names the walk never enters. */
        private val skipNames = setOf(".git", "node_modules", "__pycache__", ".build", ".DS_Store")
    }
}
