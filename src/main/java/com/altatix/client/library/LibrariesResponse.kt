package com.altatix.client.library

/** Every ecosystem group found under one folder, in the panel's order. */
data class LibrariesResponse(
    val groups: List<LibraryGroupResponse>,
)
