package app.library

import com.altatix.client.Json
import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * Swift Packages locator.
 *
 * In Xcode the checkouts live in DerivedData (under [LibraryFolder.home]), not in the project tree:
 * ```
 * ~/Library/Developer/Xcode/DerivedData/<Project-hash>/SourcePackages/
 *     workspace-state.json      <- the resolved dependency list
 *     checkouts/<subpath>/      <- the source of each package (read from here)
 * ```
 * [LibraryFolder.root] is the project folder (where `Package.swift` lives). A `.build/` folder next to each
 * `Package.swift` can hold the same `workspace-state.json` at its root. Several state files may list the same
 * package, so the scan keeps one per `(name, version)`.
 *
 * `workspace-state.json` records the resolved dependency list and, for the checked-out packages, their
 * `subpath` (the directory under `checkouts/`, not always the package name — see [PackageNameExtractor]).
 * It is read directly:
 *
 * ```
 * object.dependencies[].packageRef.{ kind, name, identity }
 * object.dependencies[].subpath
 * object.dependencies[].state.checkoutState.{ version, branch, revision }
 * ```
 *
 * Then, per checkout:
 * - **name**   — the `Package.swift` package name via [PackageNameExtractor],
 *                falling back to `packageRef.name` / `.identity`;
 * - **version** — the pinned `checkoutState.version`, else the `branch`, else the short `revision`;
 * - **source** — the `checkouts/<subpath>/` directory.
 *
 * Entries of kind `fileSystem`, `localSourceControl` and `root` have no checkout and are skipped.
 * `Project.swift` only counts toward detecting the project; it is not parsed.
 */
class SwiftPmEcosystem : LibraryLocator {

    override val ecosystem: String = "swiftpm"
    override val label: String = "Swift Packages"

    override fun locate(folder: LibraryFolder): Located {
        // A root-level Package.swift has no '/', so the "" default yields an empty prefix and
        // resolve("") points at the root; "Sources/Pkg/Package.swift" gives "Sources/Pkg".
        val packageDirs = folder.named("Package.swift").map { it.substringBeforeLast('/', "") }
        val localRoot = folder.root.normalize()
        // mapWorkspacePaths is already keyed by path and spans every project's DerivedData — filter to ours.
        val ownDerivedData = mapWorkspacePaths(folder)
            .filterKeys { Path.of(it).startsWith(localRoot) }.values.sorted()
        // A project file (Project.swift / .xcodeproj / .xcworkspace) also marks a Swift project,
        // even without a Package.swift or a matching DerivedData folder.
        val hasProjectFile = folder.has(
            "Project.swift",
            ".xcodeproj/project.pbxproj",
            ".xcworkspace/contents.xcworkspacedata",
        )
        // Nothing marks a Swift project here, so no state files are looked for.
        if (ownDerivedData.isEmpty() && packageDirs.isEmpty() && !hasProjectFile) return Located.NONE

        val stateDirs = (ownDerivedData.map { it.resolve("SourcePackages") }
            + packageDirs.map { folder.root.resolve(it).resolve(".build") })
            .filter { Files.isRegularFile(it.resolve("workspace-state.json")) }

        // Counted per pin per state file, before deduplication, so a package missing in two state
        // files counts twice.
        var unresolved = 0
        val found = mutableListOf<FoundLibrary>()
        for (sourcePackages in stateDirs) {
            for (pin in readDependencies(sourcePackages.resolve("workspace-state.json"))) {
                val ref = pin.path("packageRef")
                // A pin without a kind reads as "", which is not in nonCheckoutKinds, so it is
                // treated as a checkout.
                val kind = ref.path("kind").asString("")
                // Local packages and the root project have no checkout, so they are not counted as missing.
                if (kind in nonCheckoutKinds) continue
                // Use the checkout directory (subpath is not always the package name),
                // but only if it exists — the state lags until `swift package resolve`.
                val dir = pin.path("subpath").asString("")
                    .takeIf { it.isNotEmpty() && '/' !in it && '\\' !in it && it != "." && it != ".." }
                    ?.let { sourcePackages.resolve("checkouts").resolve(it) }
                // A subpath that is empty, contains a separator, or is "." or ".." gives null, so
                // a checkout path never leaves checkouts/; such pins count as unresolved.
                if (dir == null || !dir.isDirectory()) { unresolved++; continue }

                val checkout = pin.path("state").path("checkoutState")
                // Falls back to branch, then to the first 7 characters of the revision; if all
                // three are empty the version stays null.
                val version = checkout.path("version").asString("").ifEmpty { null }
                    ?: checkout.path("branch").asString("").ifEmpty { null }
                    ?: checkout.path("revision").asString("").take(7).ifEmpty { null }
                // An unreadable Package.swift or a failed extraction falls back to
                // packageRef.name, then identity; both can be empty, leaving an empty name.
                val packageName = runCatching { Files.readString(dir.resolve("Package.swift")) }.getOrNull()
                    ?.let(PackageNameExtractor::extractPackageName)
                    ?: ref.path("name").asString("").ifEmpty { ref.path("identity").asString("") }
                found += FoundLibrary(ecosystem, packageName, version, LibraryStore.Folder(dir))
            }
        }
        // The first entry per lowercased name and version wins; DerivedData state files come first
        // in stateDirs, so their checkout beats a .build copy.
        val libraries = found.distinctBy { it.name.lowercase() to it.version }
            .sortedBy { it.name.lowercase() }
        val detail = when {
            // No state file takes precedence over the unresolved count, which is then always 0.
            stateDirs.isEmpty() -> "Resolve the packages (open the project in Xcode, or run swift package resolve) to see them."
            unresolved > 0 -> "$unresolved resolved but not checked out yet."
            else -> null
        }
        return Located(libraries, detail)
    }

    override fun listPaths(folder: LibraryFolder): List<Path> {
        val derivedData = derivedDataDir(folder)
        val derivedDataStates = if (derivedData.isDirectory()) {
            runCatching {
                // Every entry is mapped, whether or not its workspace-state.json exists; a listing
                // failure yields no entries.
                Files.list(derivedData).use { dirs -> dirs.map { it.resolve("SourcePackages").resolve("workspace-state.json") }.toList() }
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        val packageSwift = folder.named("Package.swift").map { folder.root.resolve(it) }
        return buildList {
            add(derivedData)
            addAll(derivedDataStates)
            addAll(packageSwift)
            // The .build folder sits beside each Package.swift, matching the state files locate
            // reads.
            addAll(packageSwift.map { it.resolveSibling(".build").resolve("workspace-state.json") })
        }
    }

    private fun derivedDataDir(folder: LibraryFolder): Path =
        folder.home.resolve("Library/Developer/Xcode/DerivedData")

    /**
     * Finds a located library by name, matching either its package name or its checkout directory name,
     * ignoring case.
     */
    override fun findLibrary(folder: LibraryFolder, name: String, version: String?): FoundLibrary? =
        locate(folder).libraries.firstOrNull { it.name.equals(name, ignoreCase = true) || it.store.place.name.equals(name, ignoreCase = true) }

    /**
     * `~/Library/Developer/Xcode/DerivedData/<Hash>/info.plist` carries the workspace path that
     * maps the folder back to the project that owns it. Returns a lookup from normalized workspace
     * path string → the DerivedData dir. We read it as an
     * [NSDictionary] via dd-plist and pull `WorkspacePath`; every other failure mode (missing file,
     * not a dict, key absent, scan error) filters the entry out so callers see an empty/partial map
     * rather than a crash.
     */
    private fun mapWorkspacePaths(folder: LibraryFolder): Map<String, Path> {
        val derivedData = derivedDataDir(folder)
        if (!derivedData.isDirectory()) return emptyMap()
        // An unlistable DerivedData yields an empty map instead of an error.
        val subdirs = runCatching {
            Files.list(derivedData).use { stream ->
                stream.filter { it.isDirectory() }.toList()
            }
        }.getOrDefault(emptyList())
        return subdirs.mapNotNull { dir ->
            val plistFile = dir.resolve("info.plist")
            if (!Files.isRegularFile(plistFile)) return@mapNotNull null
            val workspacePath = runCatching {
                (PropertyListParser.parse(plistFile.toFile()) as? NSDictionary)?.objectForKey("WorkspacePath")?.toString()
            }.getOrNull() ?: return@mapNotNull null
            // Normalizing the key lets locate compare it with startsWith(localRoot); if two
            // folders normalize to the same path, toMap keeps the later one.
            Path.of(workspacePath).normalize().toString() to dir
        }.toMap()
    }

    /**
     * The `dependencies` array of a `workspace-state.json`, or empty if it's absent/malformed.
     */
    private fun readDependencies(stateFile: Path): List<JsonNode> =
        runCatching { Json.mapper.readTree(Files.readString(stateFile)).path("object").path("dependencies").toList() }.getOrDefault(emptyList())

    private companion object {
        // Dependency kinds that have no checkout; they are skipped rather than reported missing.
        val nonCheckoutKinds = setOf("fileSystem", "localSourceControl", "root")
    }
}
