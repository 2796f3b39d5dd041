package com.altatix.client.library

/** A file or, when [folder] is set, a folder inside a library. */
data class LibraryEntryResponse(
    val name: String,
    val path: String,
    val folder: Boolean,
)
