package com.altatix.client.library

/** One ecosystem's libraries, with a hint when something is missing or could not be read. */
data class LibraryGroupResponse(
    val ecosystem: String,
    val label: String,
    val libraries: List<LibraryResponse>,
    val hint: String?,
)
