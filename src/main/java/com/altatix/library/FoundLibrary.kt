package com.altatix.library

/**
 * Version may be null; contents defaults to SOURCE, with COMPILED as the other value shown.
 */
data class FoundLibrary(
    val ecosystem: String,
    val name: String,
    val version: String?,
    val store: LibraryStore,
    /** Whether this library is an SDK. */
    val sdk: Boolean = false,
    val contents: String = SOURCE,
) {
    companion object {
        /** [contents] value for source files. */
        const val SOURCE = "source"

        /** [contents] value for compiled artifacts. */
        const val COMPILED = "compiled"
    }
}
