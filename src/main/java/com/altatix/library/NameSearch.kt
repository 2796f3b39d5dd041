package com.altatix.library

import app.library.LibraryIndex
import java.util.PriorityQueue
import kotlin.comparisons.compareBy

/** Ranks paths by how well their file name matches a query; a lower rank is a better match. */
object NameSearch {
    /** [entries]: (id, library, index) triples. Returns top matches, best first, plus the full total. */
    fun search(
        query: String,
        entries: List<Triple<String, FoundLibrary, LibraryIndex>>,
        limit: Int,
    ): Pair<List<Match>, Int> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList<Match>() to 0

        // Ties break on shorter file name, then shorter path, then path text, so the output order
        // is deterministic.
        val order = compareBy<Match>({ it.rank }, { it.name.length }, { it.path.length }, { it.path })
        // Reversed order keeps the worst match at the head so it can be dropped once over the limit.
        val heap = PriorityQueue(limit + 1, order.reversed())
        var total = 0
        for ((id, library, index) in entries) {
            for (path in index.paths) {
                val rank = matchTier(q, path) ?: continue
                // Counts every match, including ones later dropped from the heap.
                total++
                heap.add(Match(library, id, path, rank))
                // Holds the heap at limit entries; with limit 0 nothing is kept, but total still
                // counts.
                if (heap.size > limit) heap.poll()
            }
        }
        // PriorityQueue iteration order is unsorted, so sort best first.
        return heap.sortedWith(order) to total
    }

    data class Match(
        val library: FoundLibrary,
        val id: String,
        val path: String,
        val rank: Int,
    ) {
        val name: String get() = path.substringAfterLast('/')
    }

    fun matchTier(query: String, path: String): Int? {
        val filename = path.substringAfterLast('/').lowercase()
        return when {
            filename == query || filename.substringBeforeLast('.') == query -> 0
            filename.startsWith(query) -> 1
            // Needs at least two characters; "ci" matches CoffeeIcon.kt here.
            initials(path.substringAfterLast('/')).startsWith(query) && query.length > 1 -> 2
            filename.contains(query) -> 3
            // Matching against the full path applies only when the query contains '/'.
            query.contains('/') && path.lowercase().contains(query) -> 4
            else -> null
        }
    }

    /** Uppercase letters incl. the first, lowercased: CoffeeIcon → "ci". */
    private fun initials(name: String): String = buildString {
        for ((i, c) in name.substringBeforeLast('.').withIndex()) {
            if (c.isUpperCase() || (i == 0 && c.isLetter())) append(c.lowercaseChar())
        }
    }
}
