package com.altatix.library

import app.library.LibraryPaths

// Keeps one entry per parent directory among the entries that resolve to folderPath.
private fun matchingPaths(entries: List<Pair<String, String>>, folderPath: String): List<String> {
    return entries
        .filter { (name, value) -> LibraryPaths.folderOf(name, value) == folderPath }
        .distinctBy { (name, _) -> name.substringBeforeLast('/', "") }
        .map { (name, _) -> name }
}
