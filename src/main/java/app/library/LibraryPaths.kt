package app.library

/** Relative paths between the `/`-separated paths of one library. */
object LibraryPaths {
    /**
     * The folder that [value] names when read relative to the folder holding [name], with "."
     * and ".." applied ("" for the root); null when it climbs above the root.
     */
    fun folderOf(name: String, value: String): String? {
        val parts = name.split('/').dropLast(1).toMutableList()
        for (part in value.split('/')) {
            when (part) {
                "", "." -> continue
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
                else -> parts += part
            }
        }
        return parts.joinToString("/")
    }
}
