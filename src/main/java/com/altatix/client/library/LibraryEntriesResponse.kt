package com.altatix.client.library

/** The entries directly under [folder] ("" for the top) of one library. */
data class LibraryEntriesResponse(
    val libraryId: String,
    val folder: String,
    val entries: List<LibraryEntryResponse>,
)
