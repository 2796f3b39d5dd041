package app.library

import java.util.concurrent.ConcurrentHashMap

/** The caches published by their owners, by name, so the application can show or drop them. */
class CacheRegistry {
    private val registered = ConcurrentHashMap<String, LoadingCache<*, *>>()

    /** Every registered cache, by the name it was registered under. */
    val caches: Map<String, LoadingCache<*, *>> get() = registered

    /** Registers [cache] under [name], replacing any cache registered under it before. */
    fun register(name: String, cache: LoadingCache<*, *>) {
        registered[name] = cache
    }
}
