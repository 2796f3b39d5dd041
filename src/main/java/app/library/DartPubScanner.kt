/*
 * Finds every pubspec.yaml in the folder and reads the package_config.json in its .dart_tool
 * directory. Each package's rootUri becomes a normalized path, which is kept only if it falls
 * under the pub cache or the workspace root. Kept paths that exist as directories become
 * folder-backed entries, and the rest are only counted. Results from all manifests are merged,
 * deduplicated and sorted, and a note explains empty or partial output. listPaths reports the
 * files that these results depend on.
 */
package app.library

import com.altatix.client.Json
import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Lists Dart/Flutter packages resolved for a project.
 *
 * For every pubspec.yaml, reads .dart_tool/package_config.json next to it and keeps
 * packages whose rootUri resolves into the pub cache or into the workspace, other than
 * the project itself.
 */
class DartPubScanner : LibraryLocator {

    override val ecosystem: String = "pub"
    override val label: String = "Dart"

    override fun locate(folder: LibraryFolder): Located {
        val manifests = folder.named("pubspec.yaml")
        if (manifests.isEmpty()) return Located.NONE

        val found = mutableListOf<FoundLibrary>()
        // Counts packages that pass the location filter but have no directory on disk; it feeds
        // only the note.
        var uncached = 0

        // A non-blank PUB_CACHE wins, otherwise .pub-cache under home is used; normalizing here
        // and on resolved paths keeps the startsWith checks free of ".." segments.
        val pubCache = (folder.environment["PUB_CACHE"]
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: folder.home.resolve(".pub-cache")).normalize()
        val workspace = folder.root.normalize()

        manifests.forEach { manifest ->
            val directory = folder.root.resolve(manifest).parent ?: folder.root
            val anchor = directory.normalize()

            val config = anchor.resolve(".dart_tool/package_config.json")
            // A project where packages were never resolved is skipped entirely and adds nothing to
            // uncached.
            if (!Files.isRegularFile(config)) return@forEach
            val configDir = config.parent

            // Relative rootUris are resolved against the .dart_tool directory, so the project's
            // own "../" resolves to anchor.
            parseDependencies(config).forEach { (name, rootUri) ->
                val resolved = resolveUri(configDir, rootUri) ?: return@forEach
                // Path.startsWith matches whole name elements, so /a/bc is not treated as inside
                // /a/b.
                val insideCache = resolved.startsWith(pubCache)
                val insideWorkspace = resolved.startsWith(workspace)
                if (!insideCache && !insideWorkspace) return@forEach
                // The project's own package points back at its directory.
                if (resolved == anchor) return@forEach

                if (Files.isDirectory(resolved)) {
                    found += FoundLibrary(
                        ecosystem = ecosystem,
                        name = name,
                        version = versionOf(name, resolved.name),
                        store = LibraryStore.Folder(resolved),
                    )
                } else {
                    uncached++
                }
            }
        }

        // The first occurrence wins, so a package shared by two projects appears once; "Http"
        // 1.2.0 and "http" 1.2.0 collapse, but 1.2.0 and 1.3.0 both stay.
        val unique = found
            .distinctBy { it.name.lowercase() to it.version }
            .sortedWith(DartNameOrder())

        val note = when {
            // This branch must come before the next one, so that an all-missing result says
            // packages are not fetched.
            unique.isEmpty() && uncached > 0 -> "Not fetched yet: run dart pub get to download packages."
            unique.isEmpty() -> "Run dart pub get (or flutter pub get) to list resolved packages."
            uncached > 0 -> "$uncached not cached locally"
            else -> null
        }
        return Located(unique, note)
    }

    override fun listPaths(folder: LibraryFolder): List<Path> =
        folder.named("pubspec.yaml").flatMap { manifest ->
            val directory = folder.root.resolve(manifest).parent ?: folder.root
            // All three paths are returned whether or not they exist, three per manifest.
            listOf(
                directory.resolve("pubspec.yaml"),
                directory.resolve("pubspec.lock"),
                directory.resolve(".dart_tool/package_config.json"),
            )
        }

    /** Reads (name, rootUri) pairs from package_config.json's "packages" array. */
    private fun parseDependencies(config: Path): List<Pair<String, String>> =
        runCatching {
            // Any read or parse failure is caught below and yields an empty list.
            val packages = Json.mapper.readTree(Files.readString(config)).path("packages")
            packages.mapNotNull { node ->
                val name = node.path("name").asString("")
                val rootUri = node.path("rootUri").asString("")
                // Entries missing a name or rootUri are dropped.
                if (name.isEmpty() || rootUri.isEmpty()) null else name to rootUri
            }
        }.getOrElse { emptyList() }

    /** Resolves a rootUri ("../", "../../x/", or "file:///...") to a normalized path. */
    private fun resolveUri(base: Path, rootUri: String): Path? = runCatching {
        // Malformed or non-file URIs throw, which becomes null and skips the package.
        if (rootUri.startsWith("file:"))
            Path.of(URI(rootUri)).normalize()
        else
            base.resolve(rootUri).normalize()
    }.getOrNull()

    /** The cache folder is named name-<version>; returns the suffix after the name prefix. */
    private fun versionOf(name: String, folderName: String): String? {
        val prefix = "$name-"
        // Example: name "http" with folder "http-1.2.0" gives "1.2.0"; folder "http-" or "http"
        // gives null.
        return if (folderName.startsWith(prefix) && folderName.length > prefix.length)
            folderName.removePrefix(prefix)
        else null
    }
}
