package com.altatix.library

import app.library.LibraryLocator
import com.altatix.client.library.LibraryGroupResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking

/** A project root and a home folder under [dir], handed to the manager with [environment]. */
class Fixture(dir: Path, locators: List<LibraryLocator>? = null) {
    val root: Path = Files.createDirectories(dir.resolve("root"))
    val home: Path = Files.createDirectories(dir.resolve("home"))
    val environment = mutableMapOf<String, String>()
    val jvm = mutableListOf<JvmLibrary>()
    val manager by lazy {
        val scanner: suspend (Path) -> List<JvmLibrary> = { jvm }
        val formatter = { uri: String, _: Path -> "open:$uri" }
        if (locators == null) DefaultLibraryManager(scanner, formatter, home, environment)
        else DefaultLibraryManager(scanner, formatter, home, environment, locators)
    }

    /** Writes [text] at [path], which is read against the root unless it is absolute. */
    fun file(path: String, text: String = ""): Path =
        root.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    fun dir(path: String): Path = Files.createDirectories(root.resolve(path))

    /** A zip at [path] holding [entries], name to content. */
    fun zip(path: String, vararg entries: Pair<String, String>): Path = file(path).also { zip ->
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
    }

    /** The root's files, as the caller hands them in. */
    val names: List<String>
        get() = Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }.toList()
        }

    fun group(ecosystem: String): LibraryGroupResponse =
        runBlocking { manager.listLibraries(root, names) }.groups.single { it.ecosystem == ecosystem }

    /** Each library of the group as "name version". */
    fun listed(ecosystem: String): List<String> = group(ecosystem).libraries.map { "${it.name} ${it.version}" }
}
