package com.altatix.client.library

/** One search hit: a file, and for a text search also the 1-based [line] and its [text]. */
data class LibraryHitResponse(
    val libraryId: String,
    val libraryName: String,
    val version: String?,
    val path: String,
    val name: String,
    val line: Int? = null,
    val text: String? = null,
)
