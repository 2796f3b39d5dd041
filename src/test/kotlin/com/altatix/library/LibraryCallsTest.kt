/*
 * Tests one shared fixture of three libraries: an npm folder for left-pad, a Maven sources jar for
 * widgets and a compiled jar for core. Each test drives one manager call against that fixture.
 * Library ids always come from listLibraries through id(), so every other call is only reached
 * once listing works. Refusals are checked through the numeric code that code() pulls out of a
 * CodedException.
 */
package com.altatix.library

import app.library.CacheRegistry
import app.library.CodedException
import java.net.URI
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The browse, open, lookup and search calls on an npm folder, a sources jar and a compiled jar. */
class LibraryCallsTest {
    @TempDir
    lateinit var dir: Path

    private val fixture by lazy {
        Fixture(dir).apply {
            file("package.json", """{"dependencies": {"left-pad": "1"}}""")
            file("node_modules/left-pad/package.json", """{"version": "1.3.0"}""")
            file("node_modules/left-pad/index.js", "module.exports = leftPad;\nfunction leftPad(s) {}\n")
            // A nested file, so the npm library has a folder entry ("lib") beside its top-level
            // files.
            file("node_modules/left-pad/lib/pad.js", "// pads\n")
            // The JVM libraries are listed only by coordinates; their jars are placed under
            // $home/.m2/repository by group path, artifact and version, which is where the calls
            // below find them.
            jvm += JvmLibrary("gradle", "org.example:widgets", "1.0")
            jvm += JvmLibrary("gradle", "org.example:core", "2.0")
            zip(
                "$home/.m2/repository/org/example/widgets/1.0/widgets-1.0-sources.jar",
                "com/example/ui/Buttons.kt" to "package com.example.ui\n\nclass Button\nfun leftPad() = 1\n",
                "docs/Two Words.md" to "",
            )
            // The compiled jar holds only a .class whose bytes contain leftPad, so the missing
            // core hit in searchText shows that class files are skipped.
            zip("$home/.m2/repository/org/example/core/2.0/core-2.0.jar", "com/example/core/Core.class" to "\u0000leftPad")
        }
    }

    private val manager get() = fixture.manager

    /**
     * single() fails the test if no library, or more than one, has this name.
     */
    private fun id(name: String): String = runBlocking { manager.listLibraries(fixture.root, fixture.names) }
        .groups.flatMap { it.libraries }.single { it.name == name }.id

    /**
     * Runs the suspending call to completion and returns its error code; the test fails if the
     * call does not throw a CodedException.
     */
    private fun code(call: suspend () -> Any): Int = assertFailsWith<CodedException> { runBlocking { call() } }.code

    @Test
    fun `listEntries shows a folder library's and an archive's entries, folders first`() = runBlocking {
        val folder = manager.listEntries(id("left-pad"), "/")
        // "lib" comes before index.js even though it sorts after it, because folders are listed
        // first.
        assertEquals(listOf("lib" to true, "index.js" to false, "package.json" to false), folder.entries.map { it.name to it.folder })
        // The trailing slash is trimmed in the reported folder, while entries carry their full
        // archive path.
        val archive = manager.listEntries(id("org.example:widgets"), "com/example/")
        assertEquals("com/example", archive.folder)
        assertEquals(listOf("com/example/ui"), archive.entries.map { it.path })
    }

    @Test
    fun `openFile formats the file's URL and refuses classes and paths leaving the library`() = runBlocking {
        val url = manager.openFile(id("org.example:widgets"), "com/example/ui/Buttons.kt").url
        assertTrue(url.startsWith("open:jar:file:") && url.endsWith("widgets-1.0-sources.jar!/com/example/ui/Buttons.kt"), url)
        val spaced = manager.openFile(id("org.example:widgets"), "docs/Two Words.md").url.removePrefix("open:")
        // Parsing the URL as a URI checks that the space is written as %20 in its raw form.
        assertTrue(URI(spaced).rawSchemeSpecificPart.endsWith("!/docs/Two%20Words.md"), spaced)
        assertEquals(415, code { manager.openFile(id("org.example:core"), "com/example/core/Core.class") })
        // The path passes through lib, then climbs two levels and leaves the library, which gives
        // 400 and not 404.
        assertEquals(400, code { manager.openFile(id("left-pad"), "lib/../../package.json") })
        // An id that listLibraries never produced gives 404.
        assertEquals(404, code { manager.openFile("unlisted", "index.js") })
    }

    @Test
    fun `getLibrary finds one library, and answers 404 for a version that is not there`() = runBlocking {
        val library = manager.getLibrary(fixture.root, fixture.names, "npm", "left-pad", "1.3.0")
        assertEquals(id("left-pad"), library.id)
        assertEquals(404, code { manager.getLibrary(fixture.root, fixture.names, "npm", "left-pad", "9.9.9") })
    }

    @Test
    fun `searchNames looks across every library or within one`() = runBlocking {
        val all = manager.searchNames(fixture.root, fixture.names, "pa", null)
        assertEquals(listOf("pad.js", "package.json"), all.hits.map { it.name })
        // All three libraries are counted when no library id narrows the search.
        assertEquals(3, all.libraryCount)
        val one = manager.searchNames(fixture.root, fixture.names, "Button", id("org.example:widgets"))
        assertEquals(listOf("com/example/ui/Buttons.kt"), one.hits.map { it.path })
        assertEquals(1, one.libraryCount)
    }

    @Test
    fun `matchFiles prefers a folder entry's match and else matches file names`() = runBlocking {
        val folders = manager.matchFiles(fixture.root, fixture.names, listOf("ui/Buttons.kt"), listOf("index.js"))
        // Once a folder-style entry matches, the file-name list ("index.js") adds nothing to the
        // result.
        assertEquals(1, folders.size)
        assertTrue(folders.single().endsWith("!/com/example/ui/Buttons.kt"), folders.single())
        // With no folder-style match, "lib/pad.js" resolves to a plain file URI inside the npm
        // folder and not to a jar URL.
        val files = manager.matchFiles(fixture.root, fixture.names, listOf("absent"), listOf("lib/pad.js"))
        assertEquals(listOf(fixture.root.resolve("node_modules/left-pad/lib/pad.js").toUri().toString()), files)
    }

    @Test
    fun `findPackages finds a package folder, or a class declared in a Kotlin file`() = runBlocking {
        val widgets = id("org.example:widgets")
        assertEquals(
            listOf(LibraryPackageMatch(widgets, "org.example:widgets", "com/example/ui")),
            manager.findPackages(fixture.root, fixture.names, "/com/example/ui/"),
        )
        assertEquals(
            listOf(LibraryPackageMatch(widgets, "org.example:widgets", "com/example/ui/Buttons.kt")),
            manager.findPackages(fixture.root, fixture.names, "com/example/ui/Button"),
        )
        // A parent-segment query gives an empty list instead of an error.
        assertEquals(emptyList(), manager.findPackages(fixture.root, fixture.names, "../com"))
    }

    @Test
    fun `searchText finds lines in folder and archive sources, not in class files`() = runBlocking {
        // 201 matching lines, one more than the 200-hit cap checked at the end of this test.
        fixture.file("node_modules/left-pad/many.txt", "repeat\n".repeat(201))
        // The spaces and the case differ from the source text, so the query is trimmed and matched
        // without regard to case.
        val found = manager.searchText(fixture.root, fixture.names, " LEFTPAD ", null)
        assertEquals(
            listOf("com/example/ui/Buttons.kt:4:fun leftPad() = 1", "index.js:1:module.exports = leftPad;", "index.js:2:function leftPad(s) {}"),
            found.hits.map { "${it.path}:${it.line}:${it.text}" }.sorted(),
        )
        assertEquals(3 to null, found.total to found.note)
        // " x " trims to one character, which is too short to search.
        assertEquals("Type at least two characters.", manager.searchText(fixture.root, fixture.names, " x ", null).note)
        val many = manager.searchText(fixture.root, fixture.names, "repeat", null)
        assertEquals(200 to "The first 200 of 201.", many.hits.size to many.note)
    }

    @Test
    fun `registerCaches publishes both caches`() {
        val registry = CacheRegistry()
        manager.registerCaches(registry)
        assertEquals(2, registry.caches.size)
    }
}
