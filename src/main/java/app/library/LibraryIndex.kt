package app.library

import com.altatix.library.LibraryEntry

/**
 * An immutable, sorted index over relative file paths. Lookups binary-search [paths], so a
 * directory's descendants form one contiguous run that starts at the directory's prefix.
 */
class LibraryIndex(
    /**
     * Relative, `/`-separated file paths in ascending [String.compareTo] order.
     */
    val paths: List<String>,

    /**
     * Whether the index stopped at its limit, leaving files out. Stored only; the lookups below
     * do not consult it.
     */
    val truncated: Boolean = false,

    ) {

    /**
     * Rough size estimate of this index: a fixed base plus, per path, a fixed overhead and two
     * bytes per character.
     */
    val estimatedSize: Long =
        64L + paths.sumOf { path -> ROW_OVERHEAD_BYTES + path.length * 2L }

    /**
     * The direct children of [path] (`""` for the root, otherwise `/`-separated), each marked as a
     * directory when some indexed path lies below it — empty list if no file lives under [path].
     */
    fun listDirectory(path: String): List<LibraryEntry> {
        // The trailing slash keeps `ab/x` out of the listing for `a`.
        val prefix = if (path.isEmpty()) "" else "$path/"
        val children = LinkedHashMap<String, Boolean>() // name → isDirectory (true if any descendant proves it is)
        var index = insertionPoint(prefix)
        // Sorted order keeps every path under `prefix` in one run starting at the insertion point.
        while (index < paths.size && paths[index].startsWith(prefix)) {
            val remainder = paths[index].removePrefix(prefix)
            val name = remainder.substringBefore('/')
            // A name is empty when the remainder starts with `/` or the path equals the prefix;
            // those rows add no child. Once any descendant marks a name as a directory it stays
            // one, even if a file of that name also exists.
            if (name.isNotEmpty()) children[name] = (children[name] ?: false) || remainder.contains('/')
            index++
        }
        return LibraryEntry.sortedEntries(children.map { (name, isDirectory) ->
            LibraryEntry(name = name, path = prefix + name, folder = isDirectory)
        })
    }

    /**
     * Whether [path] (same `/`-separated format as [listDirectory]) is one of [paths] — `false`
     * for a directory-only path even when descendants of it exist (exact lookup, not a subtree
     * check).
     */
    fun containsPath(path: String): Boolean = paths.binarySearch(path) >= 0

    /** Lower bound index: the first position whose element could begin with [prefix] (inclusive). */
    private fun insertionPoint(prefix: String): Int {
        val found = paths.binarySearch(prefix)
        // A missing prefix gives `-(insertion point) - 1`, so -3 maps back to index 2.
        return if (found >= 0) found else -(found + 1)
    }

    companion object {
        /**
         * For example, a single path `a/b` gives 64 + 56 + 3 × 2 = 126.
         */
        private const val ROW_OVERHEAD_BYTES = 56L
    }
}
