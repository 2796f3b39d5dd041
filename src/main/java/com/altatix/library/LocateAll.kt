package com.altatix.library

import app.library.LibraryLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.locateAll(
    manager: DefaultLibraryManager,
    folder: LibraryFolder
): List<Pair<LibraryLocator, Located>> {
    // Each locator runs concurrently. Results keep the order of locators, and one failing
    // locate makes awaitAll throw.
    return manager.locators
        .map { async { it to manager.locate(it, folder) } }
        .awaitAll()
}
