/*
 * Lists PHP packages for each composer.json found. Package names and versions come from
 * composer.lock, or from vendor/composer/installed.json when the lock gives none. Each name is
 * then resolved under vendor/ and kept only if it names an existing directory there. Names that
 * fail this check are counted, and the count feeds the note returned with the results. listPaths
 * returns the three files that locate reads for each manifest.
 */
package app.library

import com.altatix.client.Json
import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory

/**
 * Composer ([project root]/vendor/<vendor>/<pkg>/), driven by `composer.json`,
 * with versions from `composer.lock` (or `vendor/composer/installed.json`).
 * Vendor paths are validated to stay under vendor/.
 */
class ComposerLibraries : LibraryLocator {
    override val ecosystem = "composer"
    override val label = "PHP"

    override fun locate(folder: LibraryFolder): Located {
        val manifests = folder.named("composer.json")
        if (manifests.isEmpty()) return Located.NONE

        // This counts across all manifests and before deduplication, so the same missing package
        // in two projects counts twice.
        var notInstalled = 0
        val found = buildList {
            for (manifest in manifests) {
                val projectRoot = folder.root.resolve(manifest).parent ?: folder.root
                val vendor = projectRoot.resolve("vendor")

                val locked = readLockedPackages(projectRoot.resolve("composer.lock"))
                // A missing, unreadable or empty lock also returns an empty list, so any of these
                // moves the search to installed.json.
                val packages = locked.ifEmpty {
                    readInstalledPackages(vendor.resolve("composer/installed.json"))
                }

                for ((packageName, version) in packages) {
                    // normalize collapses ".." segments, so the startsWith check, which compares
                    // whole path elements, tests the real location. For example, "../x" resolves
                    // to projectRoot/x, which is outside vendor.
                    val packageDir = vendor.resolve(packageName).normalize()
                    // Guard against traversal out of vendor/ (e.g. "../../..").
                    if (!packageDir.startsWith(vendor) || !packageDir.isDirectory()) {
                        notInstalled++
                        continue
                    }
                    add(
                        FoundLibrary(
                            ecosystem = ecosystem,
                            name = packageName,
                            version = version,
                            store = LibraryStore.Folder(packageDir),
                        ),
                    )
                }
            }
        }.distinctBy { it.name.lowercase() to it.version }.sortedBy { it.name.lowercase() }

        // The cases are checked in order. If nothing is found but some packages are missing, the
        // note says to install. If nothing is found at all, the note is generic. If some are found
        // and 3 are missing, the note reads "3 not installed". Otherwise there is no note.
        val note = when {
            found.isEmpty() && notInstalled > 0 ->
                "Not installed yet: run composer install to populate vendor/."
            found.isEmpty() -> "No Composer packages installed yet (run composer install)."
            notInstalled > 0 -> "$notInstalled not installed"
            else -> null
        }
        return Located(found, note)
    }

    override fun listPaths(folder: LibraryFolder): List<Path> = buildList {
        for (manifest in folder.named("composer.json")) {
            val projectRoot = folder.root.resolve(manifest).parent ?: folder.root
            add(projectRoot.resolve("composer.json"))
            add(projectRoot.resolve("composer.lock"))
            add(projectRoot.resolve("vendor/composer/installed.json"))
        }
    }

    /** Package `name`/`version` from composer.lock packages[] + packages-dev[]. */
    private fun readLockedPackages(lock: Path): List<Pair<String, String?>> {
        // A missing lock returns an empty list, which triggers the installed.json fallback in
        // locate.
        if (!Files.isRegularFile(lock)) return emptyList()
        // Any read or parse failure returns an empty list instead of an error.
        return runCatching {
            val root = Json.mapper.readTree(Files.readString(lock))
            buildList {
                for (key in listOf("packages", "packages-dev")) {
                    // An absent key gives a node with no elements, so it adds nothing.
                    for (package_ in root.path(key)) {
                        val name = package_.path("name").asString("")
                        // A missing or empty version becomes null, not an empty string.
                        val version = package_.path("version").asString("").ifEmpty { null }
                        // Names containing ".." are dropped here, before locate's own check on the
                        // path under vendor.
                        if (name.isNotEmpty() && ".." !in name) add(name to version)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /** installed.json: either an object with "packages" or a bare array. */
    private fun readInstalledPackages(installed: Path): List<Pair<String, String?>> {
        if (!Files.isRegularFile(installed)) return emptyList()
        return runCatching {
            val root = Json.mapper.readTree(Files.readString(installed))
            // If the root is an object without "packages", the missing node adds nothing and the
            // result is empty.
            val packages = if (root.isArray) root else root.path("packages")
            buildList {
                for (package_ in packages) {
                    val name = package_.path("name").asString("")
                    val version = package_.path("version").asString("").ifEmpty { null }
                    if (name.isNotEmpty() && ".." !in name) add(name to version)
                }
            }
        }.getOrDefault(emptyList())
    }
}
