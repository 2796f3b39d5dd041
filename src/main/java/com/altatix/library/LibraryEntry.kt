package com.altatix.library

data class LibraryEntry(
    val name: String,
    val path: String,
    val folder: Boolean,
) {
    companion object {
        /**
         * Example: folder "b" first, then files "A", "a", "B"; a new list is returned.
         */
        fun sortedEntries(entries: List<LibraryEntry>): List<LibraryEntry> = entries.sortedWith(
            compareBy(
                { !it.folder }, // folders first
                { it.name.lowercase() }, // then by name, case-insensitively
                { it.name }, // stable tie-break: "A" before "a"
            ),
        )
    }
}
