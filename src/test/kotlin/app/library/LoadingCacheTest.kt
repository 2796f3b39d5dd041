/*
 * Checks LoadingCache with small caches whose weigher takes each Int value as its weight and whose
 * loaders log their key, so the log shows which calls missed. One test goes through the library
 * manager instead, counting how often a locator's listing is built.
 */
package app.library

import com.altatix.cache.MemoryPolicy
import com.altatix.library.Fixture
import com.altatix.library.LibraryFolder
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.io.TempDir

class LoadingCacheTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each key whose loader ran, in order; a call answered from the kept values adds nothing.
     */
    private val loads = mutableListOf<String>()

    private fun cache(maxEntries: Int, maxWeight: Long) =
        LoadingCache<String, Int>(CoroutineScope(SupervisorJob()), MemoryPolicy(maxEntries, maxWeight)) { it.toLong() }

    private suspend fun LoadingCache<String, Int>.load(key: String, value: Int = 1) =
        getOrLoad(key) { loads += key; value }

    @Test
    fun `a listing is located again only when a listed path changes or the root is cleared`() = runBlocking {
        val counting = object : LibraryLocator {
            var located = 0
            override val ecosystem = "counting"
            override val label = "Counting"
            override fun locate(folder: LibraryFolder): Located = Located(emptyList(), "located ${++located}")
            override fun listPaths(folder: LibraryFolder) = listOf(folder.root.resolve("marker"))
        }
        val fixture = Fixture(dir, listOf(counting))
        val marker = fixture.file("marker")
        fun hint() = runBlocking { fixture.manager.listLibraries(fixture.root, fixture.names) }.groups.single().hint

        // The second call reuses the first listing, so the locator ran once.
        assertEquals(listOf("located 1", "located 1"), listOf(hint(), hint()))
        // Moving the marker's time five seconds on changes a listed path, so the next call locates
        // again.
        Files.setLastModifiedTime(marker, FileTime.fromMillis(Files.getLastModifiedTime(marker).toMillis() + 5_000))
        assertEquals("located 2", hint())
        fixture.manager.clearCache(fixture.root)
        assertEquals("located 3", hint())
    }

    @Test
    fun `the least recently used value is dropped past the entry count`() = runBlocking {
        val cache = cache(maxEntries = 2, maxWeight = 100)
        // With room for two, the second a is a hit that leaves b eldest, so c drops b; the last b
        // loads again and drops c.
        for (key in listOf("a", "b", "a", "c", "a", "b")) cache.load(key)
        assertEquals(listOf("a", "b", "c", "b"), loads)
    }

    @Test
    fun `values are dropped while their weight passes the limit`() = runBlocking {
        val cache = cache(maxEntries = 10, maxWeight = 10)
        // Each value weighs 6, so two weigh 12, over 10: b drops a, the second b is a hit, and a
        // loads again.
        for (key in listOf("a", "b", "b", "a")) cache.load(key, 6)
        assertEquals(listOf("a", "b", "a"), loads)
    }

    @Test
    fun `a failed load reaches its caller and is not kept`() = runBlocking {
        val cache = cache(maxEntries = 10, maxWeight = 10)
        // error throws IllegalStateException; nothing is kept, so the next call runs its loader
        // and returns 2.
        assertFailsWith<IllegalStateException> { cache.getOrLoad("a") { error("unreadable") } }
        assertEquals(2, cache.load("a", 2))
    }

    @Test
    fun `concurrent callers share one load, which a cancelled caller does not cancel`() = runBlocking {
        val cache = cache(maxEntries = 10, maxWeight = 10)
        val gate = CompletableDeferred<Unit>()
        // yield gives the three callers a turn, so they all await the one load, held on gate,
        // before the first is cancelled.
        val callers = List(3) { async { cache.getOrLoad("a") { loads += "a"; gate.await(); 5 } } }
        yield()
        callers.first().cancel()
        gate.complete(Unit)
        // The load runs in the cache's own scope, so cancelling one caller leaves it running for
        // the other two.
        assertEquals(listOf(5, 5), callers.drop(1).awaitAll())
        assertEquals(listOf("a"), loads)
    }
}
