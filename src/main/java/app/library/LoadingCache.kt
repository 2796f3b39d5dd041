package app.library

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Values loaded once per key and kept in memory, least recently used dropped first once more
 * than [MemoryPolicy.maxEntries] are kept or their weight passes [MemoryPolicy.maxWeight].
 */
class LoadingCache<K, V>(
    /** Runs the loads, so a caller that is cancelled does not cancel the load for the others. */
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weigher: (V) -> Long,
) {
    /** Kept values with their weights, in access order: the least recently used first. */
    private val values = LinkedHashMap<K, Pair<V, Long>>(16, 0.75f, true)

    /** The loads still running, which every caller of their key awaits. */
    private val loads = HashMap<K, Deferred<V>>()

    private var weight = 0L

    /**
     * The value kept for [key], or else the result of the one load of it that [loader] runs. A
     * failed load is not kept: its exception reaches every caller, and the next call loads again.
     */
    suspend fun getOrLoad(key: K, loader: suspend () -> V): V {
        val load = synchronized(this) {
            values[key]?.let { (value, _) -> return value }
            loads.getOrPut(key) {
                scope.async(start = CoroutineStart.LAZY) {
                    try {
                        loader().also { keep(key, it) }
                    } finally {
                        synchronized(this@LoadingCache) { loads.remove(key) }
                    }
                }
            }
        }
        load.start()
        return load.await()
    }

    /** Drops every kept value whose key [predicate] accepts. */
    fun invalidateAll(predicate: (K) -> Boolean) = synchronized(this) {
        val dropped = values.keys.filter(predicate)
        dropped.forEach { key -> values.remove(key)?.let { (_, size) -> weight -= size } }
    }

    private fun keep(key: K, value: V) = synchronized(this) {
        val size = weigher(value)
        values.put(key, value to size)?.let { (_, old) -> weight -= old }
        weight += size
        while (values.size > policy.maxEntries || weight > policy.maxWeight) {
            val eldest = values.entries.first()
            weight -= eldest.value.second
            values.remove(eldest.key)
        }
    }
}
