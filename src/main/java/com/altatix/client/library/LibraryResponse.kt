package com.altatix.client.library

/**
 * One listed library. [kind] is "sdk" or "library", [contents] "source" or "compiled", and
 * [place] the folder or file it is read from, shown with "~" for the home folder.
 */
data class LibraryResponse(
    val id: String,
    val ecosystem: String,
    val name: String,
    val version: String?,
    val kind: String,
    val contents: String,
    val place: String,
)
