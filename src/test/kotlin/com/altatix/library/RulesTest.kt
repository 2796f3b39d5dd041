/*
 * Tests the rules under the manager calls, each on input built in place with no fixture.
 * LibraryStore.sanitize and Folder check paths, LibraryIndex.listDirectory lists a folder,
 * NameSearch ranks and caps name matches, and PackageNameExtractor reads Package.swift text.
 */
package com.altatix.library

import app.library.CodedException
import app.library.LibraryIndex
import app.library.PackageNameExtractor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

/** The rules the calls rest on: safe paths, directory listings, name ranking and Swift names. */
class RulesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `sanitize trims slashes and refuses unsafe paths, and a folder refuses a link out of it`() {
        // Leading and trailing slashes are dropped, and "/" becomes the empty root path.
        assertEquals("a/b" to "", LibraryStore.sanitize("/a/b/") to LibraryStore.sanitize("/"))
        // Refused: an empty segment, a parent segment, a dot segment, a backslash and a NUL
        // character.
        for (unsafe in listOf("a//b", "a/../b", "./a", "a\\b", "a\u0000")) {
            assertEquals(400, assertFailsWith<CodedException> { LibraryStore.sanitize(unsafe) }.code, unsafe)
        }
        val library = Files.createDirectories(dir.resolve("library"))
        Files.writeString(Files.createDirectories(dir.resolve("outside")).resolve("secret.txt"), "")
        // The text "out/secret.txt" passes sanitize, so the refusals below come from resolving the
        // link outside the library.
        Files.createSymbolicLink(library.resolve("out"), dir.resolve("outside"))
        val store = LibraryStore.Folder(library)
        assertEquals(400, assertFailsWith<CodedException> { store.uri("out/secret.txt") }.code)
        assertEquals(400, assertFailsWith<CodedException> { store.list("out") }.code)
    }

    @Test
    fun `listDirectory gives the direct children of a folder, folders first`() {
        // Sorted in String order, where "A.txt" comes before the "a/" paths.
        val index = LibraryIndex(listOf("A.txt", "a/b/c.txt", "a/d.txt", "ab/x", "z").sorted())
        // "a" and "ab" stay separate folders, and both come before "A.txt" because folders are
        // listed first.
        assertEquals(listOf("a/", "ab/", "A.txt", "z"), index.listDirectory("").map { it.name + if (it.folder) "/" else "" })
        assertEquals(listOf("a/b", "a/d.txt"), index.listDirectory("a").map { it.path })
        // Listing a file's path gives no children.
        assertEquals(emptyList(), index.listDirectory("a/d.txt"))
    }

    @Test
    fun `NameSearch ranks exact, prefix, initials, infix and path matches, and keeps the best up to the limit`() {
        // For CoffeeIcon.kt: the whole base name is tier 0, a prefix 1, the initials C and I 2, an
        // inner part 3, and a folder-and-name path 4, all matched without regard to case.
        val tiers = listOf("coffeeicon", "coff", "ci", "icon", "ui/coffee").map { NameSearch.matchTier(it, "ui/CoffeeIcon.kt") }
        assertEquals(listOf(0, 1, 2, 3, 4), tiers)
        assertNull(NameSearch.matchTier("tea", "ui/CoffeeIcon.kt"))
        val library = FoundLibrary("npm", "ui", "1", LibraryStore.Folder(dir))
        val index = LibraryIndex(listOf("a/MyIcons.kt", "b/Icon.kt", "c/IconCoffee.kt"))
        // Three names match "Icon" but the limit is 2, so the infix match MyIcons is dropped while
        // total still counts all 3.
        val (best, total) = NameSearch.search(" Icon ", listOf(Triple("id", library, index)), 2)
        assertEquals(listOf("b/Icon.kt", "c/IconCoffee.kt") to 3, best.map { it.path } to total)
    }

    @Test
    fun `a Package_swift gives no name without a Package call or a plain string name`() {
        val manifests = listOf(
            """let package = Other(name: "A")""",
            """let package = Package(name: packageName)""",
            """let package = Package(name: "Lib\(suffix)")""",
            """let package = Package(products: [])""",
        )
        // Each manifest gives null: a call other than Package, a variable name, an interpolated
        // string and no name at all.
        assertEquals(listOf(null, null, null, null), manifests.map(PackageNameExtractor::extractPackageName))
    }
}
