/*
 * Finds the NuGet packages that .NET projects in a folder have restored, by reading each project's
 * obj/project.assets.json and checking that each listed package directory exists under the
 * packages cache. locate picks the cache from NUGET_PACKAGES or the home default. It has
 * readProjectAssets turn each assets file into a packages folder and a list of id, version and
 * relative path entries, then keeps only the entries whose directory resolves inside the chosen
 * root. The results are deduplicated, sorted case-insensitively and paired with a note when
 * packages are missing. listPaths names the same project and assets files that locate reads.
 */
package app.library

import com.altatix.client.Json
import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path

/**
 * NuGet / .NET ecosystem (`.csproj`, `.fsproj`). Lists the packages recorded in each project's `obj/project.assets.json` that are on disk in `$NUGET_PACKAGES` (or `~/.nuget/packages`).
 */
class NuGetEcosystem : LibraryLocator {

    override val ecosystem = "nuget"
    override val label = "NuGet"

    override fun locate(folder: LibraryFolder): Located {
        val projects = listProjectFiles(folder)
        if (projects.isEmpty()) return Located.NONE

        val packagesDir = folder.environment["NUGET_PACKAGES"]?.let { Path.of(it) }
            ?: folder.home.resolve(".nuget/packages")

        var notRestored = 0
        val found = ArrayList<FoundLibrary>()

        for (projPath in projects) {
            val projectDir = folder.root.resolve(projPath).parent ?: folder.root
            val assets = projectDir.resolve("obj/project.assets.json")
            // Projects without an assets file are skipped without adding to notRestored, so a
            // folder where nothing was restored gets the plain "Run dotnet restore" note instead
            // of a count.
            if (!Files.isRegularFile(assets)) continue

            val (assetsPackagesDir, references) = readProjectAssets(assets, packagesDir)
            // A packagesPath taken from the assets file is used only when it equals the configured
            // cache or the home default; any other value falls back to the configured cache, so
            // the root is always one of those two folders.
            val root = if (assetsPackagesDir == packagesDir.normalize() ||
                assetsPackagesDir == folder.home.resolve(".nuget/packages").normalize()
            ) assetsPackagesDir else packagesDir.normalize()

            for ((name, version, relPath) in references) {
                val resolved = root.resolve(relPath).normalize()
                // Reject reference paths that escape the packages root (e.g. "../../..")
                if (!resolved.startsWith(root) || !Files.isDirectory(resolved)) {
                    // Both escaping paths and missing directories count as not restored.
                    notRestored++; continue
                }
                found += FoundLibrary(
                    ecosystem, name, version, LibraryStore.Folder(resolved), contents = FoundLibrary.COMPILED
                )
            }
        }

        // Collapse duplicates across projects.
        val unique = found.distinctBy { it.name.lowercase() to it.version }
        // distinctBy keeps the first entry for each lowercased name and version, so the store path
        // comes from the project that was listed earlier.
        val sorted = unique.sortedBy { it.name.lowercase() }

        val note = when {
            // An empty result with missing packages asks for a restore, an empty result with
            // nothing missing just prompts one, and a partial result reports how many packages
            // were absent.
            sorted.isEmpty() && notRestored > 0 -> "Not restored yet: run dotnet restore to download NuGet packages."
            sorted.isEmpty() -> "Run dotnet restore to list NuGet packages."
            notRestored > 0 -> "$notRestored not cached locally"
            else -> null
        }

        return Located(sorted, note)
    }

    // MARK: - project discovery

    /** The folder's `.csproj` and `.fsproj` files. */
    private fun listProjectFiles(folder: LibraryFolder): List<String> =
        folder.files.filter { file ->
            val lower = file.lowercase()
            lower.endsWith(".csproj") || lower.endsWith(".fsproj")
        }

    // MARK: - project.assets.json

    /** Reads the packages folder and the (id, version, relative path) package entries; on any failure the given folder and no entries. */
    private fun readProjectAssets(
        assets: Path,
        packagesDir: Path,
    ): Pair<Path, List<Triple<String, String, String>>> = runCatching {
        val doc = Json.mapper.readTree(Files.readString(assets))
        val customPackages = doc.path("project").path("restore").path("packagesPath")
            .asString("").takeIf { it.isNotEmpty() }
        val assetsPackagesDir = customPackages?.let { Path.of(it) } ?: packagesDir

        val libraries = doc.path("libraries")

        val references = ArrayList<Triple<String, String, String>>()
        for (key in libraries.propertyNames()) {
            val entry = libraries.path(key)
            if (entry.path("type").asString("") != "package") continue
            // A key such as "Serilog/3.1.1" splits at its first slash into id "Serilog" and
            // version "3.1.1"; a key that starts or ends with that slash is skipped.
            val slash = key.indexOf('/')
            if (slash <= 0 || slash == key.lastIndex) continue
            val id = key.substring(0, slash)
            val version = key.substring(slash + 1)
            // Without a path field the entry falls back to the lowercased id plus version, for
            // example "serilog/3.1.1".
            val path = entry.path("path").asString("").ifEmpty {
                "${id.lowercase()}/$version"
            }
            // Reject parent-directory, absolute, backslash and drive-letter paths.
            if (path.contains("..") || path.startsWith("/") || path.contains('\\') || path.contains(':')) continue
            references += Triple(id, version, path)
        }
        // The folder is normalised so that locate can compare it with its normalised candidates
        // using plain equality.
        assetsPackagesDir.normalize() to references.toList()
    }.getOrDefault(packagesDir.normalize() to emptyList())

    override fun listPaths(folder: LibraryFolder): List<Path> = buildList {
        for (proj in listProjectFiles(folder)) {
            val dir = folder.root.resolve(proj).parent ?: folder.root
            add(folder.root.resolve(proj))
            add(dir.resolve("obj/project.assets.json"))
        }
    }
}
