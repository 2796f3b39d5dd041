package app.library

import com.altatix.client.Json
import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path

/**
 * JavaScript/Node ecosystem. Reads `package.json` for declared dependencies and looks them up in the node_modules directories above each project.
 */
class NpmEcosystem : LibraryLocator {

    override val ecosystem = "npm"
    override val label: String = "Node"

    /** Lists the installed dependencies declared in the folder's `package.json` files, sorted by name. */
    override fun locate(folder: LibraryFolder): Located {
        // Each match is a path relative to the folder root, resolved against it below.
        val packageJsonFiles = folder.named("package.json")
        // Fast path: if no package.json, skip directory scanning entirely.
        if (packageJsonFiles.isEmpty()) return Located.NONE

        var unresolved = 0
        val found = ArrayList<FoundLibrary>()

        for (pkgRel in packageJsonFiles) {
            val projectDir = folder.root.resolve(pkgRel).parent ?: folder.root
            val packageJsonPath = folder.root.resolve(pkgRel)

            // A dependency is looked up once per project, so one missing in two projects adds two
            // to the unresolved count.
            for (depName in readDependencyNames(packageJsonPath)) {
                val hit = findInstalledLibrary(folder.root, projectDir, depName)
                if (hit == null) { unresolved++; continue }
                found += hit
            }
        }

        // The same package installed under several projects is listed once per name and version,
        // ignoring name case. Different versions stay separate.
        val unique = found.distinctBy { it.name.lowercase() to it.version }
        val sorted = unique.sortedBy { it.name.lowercase() }

        // With no declared dependencies at all, there is no note. The install hint appears only
        // when every lookup failed.
        val note = when {
            sorted.isEmpty() && unresolved > 0 -> "Not installed yet: install the project's packages to see them."
            unresolved > 0 -> "$unresolved not installed"
            else -> null
        }

        return Located(sorted, note)
    }

    /**
     * Paths this ecosystem reads: the `package.json` files, the node_modules directories above them within the root, and the package-manager state files inside those directories.
     */
    override fun listPaths(folder: LibraryFolder): List<Path> {
        val packageJsonPaths = folder.named("package.json")
            .map { folder.root.resolve(it) }

        // Every node_modules directory from each project up to the folder root, without duplicates.
        val nodeModulesDirs = packageJsonPaths
            .flatMap { pkg ->
                generateSequence(pkg.parent) { it.parent }
                    .takeWhile { current -> current.startsWith(folder.root) }
                    .map { dir -> dir.resolve("node_modules") }
                    .toList()
            }
            .distinct()

        return buildList {
            addAll(packageJsonPaths)
            addAll(nodeModulesDirs)
            for (nm in nodeModulesDirs) {
                for (lf in lockFileNames) {
                    add(nm.resolve(lf))
                }
            }
        }
    }

    // MARK: - package.json

    private fun readDependencyNames(packageJson: Path): List<String> =
        runCatching {
            // An unreadable or malformed package.json yields no names and adds nothing to the
            // unresolved count.
            val data = Json.mapper.readTree(Files.readString(packageJson))
            val names = ArrayList<String>()
            for (section in dependencySections) names += data.path(section).propertyNames().toList()
            // Duplicates across sections are dropped first. Names that fail the pattern are
            // skipped without being counted as unresolved.
            names.distinct().filter { it.matches(packageNamePattern) }
        }.getOrDefault(emptyList())

    /**
     * Walk up from `start`, stopping at `root`, looking for the first `node_modules/<name>` in Node's resolution order. Returns a [FoundLibrary] with the installed version, or null if the package isn't installed anywhere in the search range.
     */
    private fun findInstalledLibrary(root: Path, start: Path, name: String): FoundLibrary? {
        var current: Path? = start
        // The nearest node_modules wins, matching Node's lookup from the project outward.
        while (current != null && current.startsWith(root)) {
            val dep = current.resolve("node_modules").resolve(name)
            if (Files.isDirectory(dep)) {
                // Symlinked package directories are followed to their target. If that fails, the
                // link path itself is used.
                val resolved = runCatching { dep.toRealPath() }.getOrNull() ?: dep
                val version = runCatching {
                    val p = Json.mapper.readTree(Files.readString(resolved.resolve("package.json")))
                    // A missing or empty version gives a null version, but the package is still
                    // reported.
                    p.path("version").asString("").takeIf { it.isNotEmpty() }
                }.getOrNull()
                return FoundLibrary(ecosystem, name, version, LibraryStore.Folder(resolved))
            }
            current = current.parent
        }
        return null
    }

    private companion object {
        val lockFileNames = listOf(".package-lock.json", ".modules.yaml", ".yarn-state.yml")
        val dependencySections = listOf(
            "dependencies", "devDependencies", "optionalDependencies", "peerDependencies"
        )

        /** Valid package names, optionally with an `@scope/` prefix. */
        val packageNamePattern = Regex("""(?:@[a-z0-9][\w.-]*/)?[a-z0-9][\w.-]*""", RegexOption.IGNORE_CASE)
    }
}
