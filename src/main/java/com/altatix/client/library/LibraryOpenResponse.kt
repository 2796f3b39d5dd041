package com.altatix.client.library

/** The URL a library file opens under. */
data class LibraryOpenResponse(
    val url: String,
)
