/*
 * For each path already in openLibraries, loads its index concurrently and yields path, library
 * and index triples in path order; paths that are not open are skipped.
 */
package com.altatix.library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.openAll(
    libraryPaths: List<String>,
    manager: DefaultLibraryManager
) = libraryPaths
    .mapNotNull { path ->
        manager.openLibraries[path]?.first?.let { library ->
            async { Triple(path, library, manager.loadIndex(path, library)) }
        }
    }
    .awaitAll()
