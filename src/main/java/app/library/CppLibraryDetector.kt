package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Finds C/C++ libraries for a project folder: the platform C and C++ standard
 * library headers (from a macOS SDK, found through `DEVELOPER_DIR`, Xcode or the
 * Command Line Tools, or else from `/usr/include`), dependencies fetched into
 * `_deps` by a configured CMake build, `vcpkg` packages under
 * `vcpkg_installed/<triplet>`, and external repositories under a Bazel
 * `bazel-<name>/external` directory.
 */
class CppLibraryDetector : LibraryLocator {

    override val ecosystem = "cpp"
    override val label = "C/C++"

    override fun locate(folder: LibraryFolder): Located {
        // Folders without C/C++ sources skip all filesystem probing.
        if (!folder.has(".c", ".cc", ".cpp", ".cxx", ".h", ".hpp", ".hh", "CMakeLists.txt", "meson.build")) {
            return Located.NONE
        }
        val libraries = findSdkLibraries(folder) +
                findCMakeLibraries(folder.root) +
                findVcpkgLibraries(folder.root) +
                findBazelLibraries(folder.root)

        // Keep a single entry per store place.
        val seen = HashSet<Any>()
        // seen.add returns false for a place already kept, so the first entry wins; by the order
        // above, SDK entries take precedence over CMake, vcpkg and Bazel ones.
        val unique = libraries.filter { seen.add(it.store.place) }

        return Located(unique)
    }

    /**
     * The platform standard libraries, located in the first macOS SDK that has
     * `usr/include/stdio.h`, or else in `/usr/include`. The SDK version is taken
     * from the resolved SDK directory name.
     */
    private fun findSdkLibraries(folder: LibraryFolder): List<FoundLibrary> {
        // A blank DEVELOPER_DIR is ignored, not turned into an empty path.
        val developerDirs = listOfNotNull(
            folder.environment["DEVELOPER_DIR"]?.takeIf { it.isNotBlank() }?.let(Path::of),
            Path.of("/Applications/Xcode.app/Contents/Developer"),
        )
        val candidates = developerDirs
            .map { it.resolve("Platforms/MacOSX.platform/Developer/SDKs/MacOSX.sdk") } +
                listOf(Path.of("/Library/Developer/CommandLineTools/SDKs/MacOSX.sdk"))

        // The order of candidates is the priority: DEVELOPER_DIR, then Xcode, then the Command
        // Line Tools.
        val sdk = candidates.firstOrNull { Files.isRegularFile(it.resolve("usr/include/stdio.h")) }

        if (sdk != null) {
            // toRealPath follows the MacOSX.sdk link, so "MacOSX14.2.sdk" yields "14.2"; an
            // unversioned target gives an empty string, so version is null, and any I/O failure
            // also gives null.
            val version = runCatching { sdk.toRealPath().name.removePrefix("MacOSX").removeSuffix(".sdk") }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
            return buildList {
                add(FoundLibrary(ecosystem, "C library (macOS SDK)", version, LibraryStore.Folder(sdk.resolve("usr/include")), true))
                sdk.resolve("usr/include/c++/v1")
                    .takeIf { Files.isDirectory(it) }
                    ?.let { add(FoundLibrary(ecosystem, "C++ library (libc++)", version, LibraryStore.Folder(it), true)) }
            }
        }

        val usrInclude = Path.of("/usr/include")
        // Only a numeric major counts, so "13" beats "9" and a name like "v1" scores 0; among
        // equal scores the first in sorted order is kept.
        if (Files.isRegularFile(usrInclude.resolve("stdio.h"))) {
            // Pick the C++ include directory with the highest major version.
            val cxx = listDirectories(usrInclude.resolve("c++"))
                .maxByOrNull { it.name.split('.').firstOrNull()?.toIntOrNull() ?: 0 }
            return buildList {
                add(FoundLibrary(ecosystem, "C library", null, LibraryStore.Folder(usrInclude), true))
                cxx?.let { add(FoundLibrary(ecosystem, "C++ library", it.name, LibraryStore.Folder(it), true)) }
            }
        }

        return emptyList()
    }

    /**
     * Dependencies fetched by a configured CMake build: every top-level
     * directory holding a CMakeCache.txt is a build directory, and each
     * `_deps/<name>-src` directory in it is one library.
     */
    private fun findCMakeLibraries(root: Path): List<FoundLibrary> {
        val configured = listDirectories(root)
            .filter { Files.isRegularFile(it.resolve("CMakeCache.txt")) }

        // Names from all build directories are merged and sorted together; the same library in two
        // builds appears twice because the places differ.
        return configured.flatMap { build ->
            listDirectories(build.resolve("_deps"))
                .filter { it.name.endsWith("-src") }
                .map {
                    FoundLibrary(
                        ecosystem,
                        it.name.removeSuffix("-src"),
                        null,
                        LibraryStore.Folder(it),
                        false,
                    )
                }
        }.sortedWith(compareBy { it.name.lowercase() })
    }

    private companion object {
        // Bazel's output directories, which are not the workspace link.
        private val BAZEL_OUTPUT_DIRS = setOf("bazel-bin", "bazel-out", "bazel-testlogs")
    }

    /**
     * External Bazel repositories, found under the `external/` directory of the
     * first top-level `bazel-` directory that is not one of Bazel's output
     * directories.
     */
    private fun findBazelLibraries(root: Path): List<FoundLibrary> {
        // The listing is sorted, so the same workspace directory is chosen on every run.
        val workspace = listDirectories(root).firstOrNull {
            it.name.startsWith("bazel-") &&
                Files.isDirectory(it.resolve("external")) &&
                it.name !in BAZEL_OUTPUT_DIRS
        } ?: return emptyList()

        val external = workspace.resolve("external")
        return listDirectories(external)
            .filter { (!it.name.startsWith("_") || it.name.startsWith("_main~")) && !it.name.startsWith("bazel_tools") }
            .map { repo ->
                val name = repo.name.removeSuffix("~").substringAfterLast('~')  // part after the last '~'
                // For example, "rules_cc~" gives "rules_cc" and "_main~ext~zlib" gives "zlib"; a
                // name like "~" reduces to empty and falls back to the raw directory name.
                FoundLibrary(ecosystem, name.ifEmpty { repo.name }, null, LibraryStore.Folder(repo), false)
            }
            .sortedWith(compareBy { it.name.lowercase() })
    }

    /**
     * vcpkg packages, one library per `vcpkg_installed/<triplet>/include`
     * directory. The vcpkg/ directory is skipped.
     */
    private fun findVcpkgLibraries(root: Path): List<FoundLibrary> {
        val installed = root.resolve("vcpkg_installed")
        return listDirectories(installed)
            .filter { it.name != "vcpkg" && Files.isDirectory(it.resolve("include")) }
            .map { triplet ->
                FoundLibrary(ecosystem, "vcpkg (${triplet.name})", null, LibraryStore.Folder(triplet.resolve("include")), false)
            }
    }

    private fun listDirectories(path: Path): List<Path> =
        if (!Files.isDirectory(path)) emptyList()
        else runCatching {
            // The stream holds an open directory handle, so it is closed here; any listing failure
            // yields an empty list.
            Files.list(path).use { stream ->
                stream.filter(Files::isDirectory).sorted().toList()
            }
        }.getOrElse { emptyList() }
}
