/*
 * Pairs a library's id and name with a folder path.
 */
package com.altatix.library

data class LibraryPackageMatch(
    val libraryId: String,
    val libraryName: String,
    val folderPath: String,
)
