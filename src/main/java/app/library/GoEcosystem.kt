/*
 * Finds the Go libraries a folder depends on by reading each go.mod file and mapping every require
 * directive to its directory in the module cache. The Go standard library, if an installation is
 * found, is listed ahead of the modules. Requires whose cache directory is missing, or would fall
 * outside the cache, are counted and reported in a message instead of being listed. Modules are
 * deduplicated by name and version, then sorted by name ignoring case.
 */
package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import com.altatix.projectmodel.go.GoMod
import java.nio.file.Files
import java.nio.file.Path

class GoEcosystem : LibraryLocator {

    override val ecosystem = "go"
    override val label = "Go"

    override fun locate(folder: LibraryFolder): Located {
        val goMods = folder.named("go.mod")
        if (goMods.isEmpty()) return Located.NONE

        val cache = GoPaths(folder.home, folder.environment).modCache()
        var notDownloaded = 0

        val libraries = buildList {
            goMods.forEach { mod ->
                val gomod = GoMod(runCatching { Files.readString(folder.root.resolve(mod)) }.getOrDefault(""))
                gomod.directives("require").forEach { req ->
                    val name = req.words.getOrNull(0) ?: return@forEach
                    val version = req.words.getOrNull(1) ?: return@forEach
                    val dir = cache.resolve("${name.escapeUppercase()}@$version").normalize()
                    // After normalizing, the path must still start with the cache, so a name
                    // containing ".." cannot point elsewhere.
                    if (!dir.startsWith(cache) || !Files.isDirectory(dir)) {
                        notDownloaded++
                        return@forEach
                    }
                    add(FoundLibrary(ecosystem, name, version, LibraryStore.Folder(dir)))
                }
            }
        }.distinctBy { it.name to it.version }.sortedWith(compareBy { it.name.lowercase() })

        return Located(
            listOfNotNull(standardLibrary(folder)) + libraries,
            notDownloaded.takeIf { it > 0 }?.let { "$it not downloaded (go mod download)" }
        )
    }

    /** Finds the Go installation: GOROOT first, then common install locations; the first with a `src` folder wins. */
    private fun standardLibrary(folder: LibraryFolder): FoundLibrary? {
        val root = listOfNotNull(
            folder.environment["GOROOT"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) },
            Path.of("/usr/local/go"),
            Path.of("/opt/homebrew/opt/go/libexec"),
            Path.of("/usr/local/opt/go/libexec"),
            Path.of("/usr/lib/go"),
        ).firstOrNull { Files.isDirectory(it.resolve("src")) } ?: return null
        val version = runCatching {
            // A leading "go" is dropped from the first line, and a missing VERSION file leaves the
            // version null.
            Files.readAllLines(root.resolve("VERSION")).firstOrNull()?.removePrefix("go")
        }.getOrNull()
        return FoundLibrary(ecosystem, "Go standard library", version, LibraryStore.Folder(root.resolve("src")), true)
    }
}

/** Go's module-cache escaping: an uppercase letter is written as `!` and the lowercase letter ("AHO" -> "!a!h!o"). */
private fun String.escapeUppercase(): String = buildString {
    for (c in this@escapeUppercase) if (c.isUpperCase()) append('!').append(c.lowercaseChar()) else append(c)
}
