/*
 * Gathers Elixir dependency folders from the deps directory beside each project mix.exs. Manifests
 * that sit under a deps directory are skipped so that fetched packages are not scanned as
 * projects. Each visible subdirectory becomes a folder-backed entry without a version. Entries are
 * merged across projects, deduplicated by case-insensitive name and sorted by MixNameOrder.
 * listPaths applies the same manifest filter and reports mix.exs, mix.lock and deps for each
 * project.
 */
package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Lists Elixir dependencies fetched into deps/ next to each mix.exs.
 *
 * Each dependency is a directory under deps/<name>/; versions are not read, so they are null.
 */
class MixDepsScanner : LibraryLocator {

    override val ecosystem: String = "mix"
    override val label: String = "Elixir"

    override fun locate(folder: LibraryFolder): Located {
        // Skip manifests that belong to packages inside a deps/ directory.
        val manifests = folder.named("mix.exs")
            .filter { !it.startsWith("deps/") && !it.contains("/deps/") }
        // Returns NONE when every manifest was inside deps, as well as when none exist.
        if (manifests.isEmpty()) return Located.NONE

        val found = mutableListOf<FoundLibrary>()
        manifests.forEach { manifest ->
            val directory = folder.root.resolve(manifest).parent ?: folder.root
            val deps = directory.resolve("deps")
            if (!Files.isDirectory(deps)) return@forEach

            // A listing failure counts as an empty deps directory; use closes the directory
            // stream.
            val children = runCatching {
                Files.list(deps).use { stream ->
                    stream.filter { Files.isDirectory(it) }.sorted().toList()
                }
            }.getOrElse { emptyList() }

            children.forEach { child ->
                // Skip hidden directories.
                val name = child.name
                if (!name.startsWith(".")) {
                    found += FoundLibrary(ecosystem, name, null, LibraryStore.Folder(child))
                }
            }
        }

        // When two projects fetch the same name, only the first one found is kept.
        val unique = found
            .distinctBy { it.name.lowercase() }
            .sortedWith(MixNameOrder())

        // The note appears only when nothing at all was found, even if some projects lack deps.
        val note = if (unique.isEmpty()) "Run mix deps.get to fetch Elixir dependencies into deps/." else null
        return Located(unique, note)
    }

    override fun listPaths(folder: LibraryFolder): List<Path> =
        folder.named("mix.exs")
            .filter { !it.startsWith("deps/") && !it.contains("/deps/") }
            .flatMap { manifest ->
                val directory = folder.root.resolve(manifest).parent ?: folder.root
                listOf(directory.resolve("mix.exs"), directory.resolve("mix.lock"), directory.resolve("deps"))
            }
}
