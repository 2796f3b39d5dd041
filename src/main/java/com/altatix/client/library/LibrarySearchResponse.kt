package com.altatix.client.library

/**
 * The hits of one search, [total] counting every match, over [libraryCount] libraries.
 * [complete] is false when some library was too large to be searched whole.
 */
data class LibrarySearchResponse(
    val query: String,
    val hits: List<LibraryHitResponse>,
    val total: Int,
    val libraryCount: Int,
    val complete: Boolean = true,
    val note: String? = null,
)
