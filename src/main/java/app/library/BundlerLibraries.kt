/*
 * Lists Ruby gems only when the folder has a Gemfile or gems.rb. locate searches
 * vendor/bundle/ruby/<ver>/gems under each manifest's directory, or GEM_HOME/gems if none of those
 * exist, and makes one FoundLibrary per gem subdirectory, named by parseNameVersion. listPaths
 * returns the files and folders that locate reads.
 */
package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * RubyGems under the project's vendor/bundle (Bundler local layout) or a custom
 * GEM_HOME. Gem folders are named name-version; names are versionless.
 * Only runs when a Gemfile/gems.rb exists.
 */
class BundlerLibraries : LibraryLocator {
    override val ecosystem = "bundler"
    override val label = "Ruby"

    override fun locate(folder: LibraryFolder): Located {
        val manifests = folder.named("Gemfile") + folder.named("gems.rb")
        if (manifests.isEmpty()) return Located.NONE

        val gemDirs = buildSet {
            // Vendored layout: vendor/bundle/ruby/<ver>/gems
            for (manifest in manifests) {
                // The manifest path is relative to the folder root, so its parent is the project
                // directory. If the resolved path has no parent, the root itself is used.
                val projectRoot = folder.root.resolve(manifest).parent ?: folder.root
                val rubyDir = projectRoot.resolve("vendor/bundle/ruby")
                if (!rubyDir.isDirectory()) continue
                // Only Ruby version directories that contain a gems subfolder count. The sorted
                // listing keeps the order the same from run to run.
                rubyDir.listDirectories().map { it.resolve("gems") }.filter { it.isDirectory() }.forEach(::add)
            }
            // Fall back to GEM_HOME/gems for non-vendored setups.
            if (isEmpty()) {
                folder.environment["GEM_HOME"]?.let { home ->
                    val gems = Path.of(home).resolve("gems")
                    if (gems.isDirectory()) add(gems)
                }
            }
        }

        // distinctBy keeps the first occurrence, so a gem found under two Ruby versions is listed
        // once.
        val found = buildList {
            for (gemDir in gemDirs) {
                for (entry in gemDir.listDirectories()) {
                    val (gemName, version) = parseNameVersion(entry.name) ?: continue
                    add(
                        FoundLibrary(
                            ecosystem = ecosystem,
                            name = gemName,
                            version = version,
                            store = LibraryStore.Folder(entry),
                        ),
                    )
                }
            }
        }.distinctBy { it.name.lowercase() to it.version }.sortedBy { it.name.lowercase() }

        return Located(found, hint = if (found.isEmpty()) "Run bundle install (or set GEM_HOME) to list installed gems." else null)
    }

    override fun listPaths(folder: LibraryFolder): List<Path> {
        val paths = buildList {
            for (manifest in folder.named("Gemfile") + folder.named("gems.rb")) {
                val projectRoot = folder.root.resolve(manifest).parent ?: folder.root
                // This rebuilds the manifest's own path from its file name and assumes named()
                // returns paths separated by '/'.
                add(projectRoot.resolve(manifest.substringAfterLast('/')))
                add(projectRoot.resolve("Gemfile.lock"))
                add(projectRoot.resolve("vendor/bundle"))
            }
        }
        // Unlike locate, GEM_HOME is listed even when vendored gems exist.
        val gemHome = folder.environment["GEM_HOME"]?.let { Path.of(it).resolve("gems") }
        return paths + listOfNotNull(gemHome)
    }

    /** "sinatra-4.0.0" -> ("sinatra", "4.0.0"); versionless stays whole. */
    private fun parseNameVersion(entry: String): Pair<String, String?>? {
        if (entry.isEmpty() || entry.startsWith(".")) return null
        val dash = entry.lastIndexOf('-')
        // The last dash splits the name and version. "rack-test-2.1.0" gives ("rack-test",
        // "2.1.0"). A dash at the very start or end keeps the whole entry, so "foo-" gives
        // ("foo-", null).
        if (dash <= 0 || dash == entry.lastIndex) return entry to null
        val suffix = entry.substring(dash + 1)
        // The version must start with a digit, so "foo-bar" stays whole with a null version.
        return if (suffix.first().isDigit()) entry.substring(0, dash) to suffix else entry to null
    }

    private fun Path.listDirectories(): List<Path> {
        if (!isDirectory()) return emptyList()
        // Only direct subdirectories are returned, sorted by path. An I/O error while listing
        // gives an empty list instead of failing locate.
        return runCatching { Files.list(this).use { stream -> stream.filter { it.isDirectory() }.sorted().toList() } }
            .getOrDefault(emptyList())
    }
}
