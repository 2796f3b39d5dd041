package app.library

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the library work runs on. */
object DispatcherProvider {
    /** For CPU-bound work, such as matching the text of many files. */
    fun compute(): CoroutineDispatcher = Dispatchers.Default
}
