/*
 * Runs a locator's blocking locate on the IO dispatcher; cancellation interrupts the blocked
 * thread.
 */
package com.altatix.library

import app.library.LibraryLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private suspend fun locateLibrary(
    locator: LibraryLocator,
    folder: LibraryFolder
) = runInterruptible(Dispatchers.IO) {
    locator.locate(folder)
}
