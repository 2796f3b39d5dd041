/*
 * Finds on-disk archives for a folder's declared JVM dependencies of one build tool, searching the
 * Gradle module cache and then the Maven local repository. locate resolves each declared
 * coordinate through findLibrary and adds a note counting missing and compiled-only ones.
 * findLibrary checks the coordinates, then prefers a sources jar over a compiled jar across every
 * search root.
 */
package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

class JvmSourceLocator(override val ecosystem: String, override val label: String) :
    LibraryLocator {

    override fun locate(folder: LibraryFolder): Located {
        val declared = folder.jvm
            .filter { it.tool == ecosystem }
            .distinctBy { it.name to it.version }
        if (declared.isEmpty()) {
            // Any ecosystem other than "gradle" looks for pom.xml.
            val marker = if (ecosystem == "gradle") folder.has(
                "build.gradle",
                "build.gradle.kts"
            ) else folder.has("pom.xml")
            return if (marker) Located(
                emptyList(),
                "Sync the $label project in the build panel to list its libraries."
            ) else Located.NONE
        }
        val found = declared.mapNotNull { findLibrary(folder, it.name, it.version) }
        // Counts every null from findLibrary, including invalid or versionless coordinates: 5
        // declared and 3 found gives "2 not downloaded".
        val notDownloaded = declared.size - found.size
        val withoutSources = found.count { it.contents == FoundLibrary.COMPILED }
        val note = listOfNotNull(
            notDownloaded.takeIf { it > 0 }?.let { "$it not downloaded" },
            withoutSources.takeIf { it > 0 }?.let {
                "$it without a sources jar: Gradle's “Download Sources” or Maven's dependency:sources fetches them"
            },
        ).joinToString("; ").ifEmpty { null }
        return Located(found.sortedWith(NameComparator), note)
    }

    override fun findLibrary(folder: LibraryFolder, name: String, version: String?): FoundLibrary? {
        // Without a colon both parts are empty and fail the pattern; "a:b:c" leaves a colon in the
        // artifact, which also fails.
        val group = name.substringBefore(':', "")
        val artifact = name.substringAfter(':', "")
        // Each part must be a single path segment, and the group must not contain empty
        // dot-separated segments, since it becomes Maven directories.
        if (version == null ||
            listOf(group, artifact, version).any { !namePattern.matches(it) || it == "." || it == ".." } ||
            group.split('.').any(String::isEmpty)
        ) return null
        val roots = searchRoots(folder, group, artifact, version)
        // All roots are checked for a sources jar first, so a Maven sources jar beats a Gradle
        // compiled jar.
        roots.firstNotNullOfOrNull { resolveFile(it, "$artifact-$version-sources.jar") }?.let {
            return FoundLibrary(ecosystem, name, version, LibraryStore.Archive(it))
        }
        val jar = roots.firstNotNullOfOrNull { resolveFile(it, "$artifact-$version.jar") } ?: return null
        return FoundLibrary(
            ecosystem,
            name,
            version,
            LibraryStore.Archive(jar),
            contents = FoundLibrary.COMPILED
        )
    }

    /**
     * Every place sources are likely to live: the directories under the version in the Gradle
     * module cache, then the Maven local repository.
     */
    private fun searchRoots(
        folder: LibraryFolder,
        group: String,
        artifact: String,
        version: String
    ): List<Path> {
        val gradleHome = folder.environment["GRADLE_USER_HOME"]?.let(Path::of)
            ?: folder.home.resolve(".gradle")
        val moduleDir = gradleHome.resolve("caches/modules-2/files-2.1")
            .resolve(group).resolve(artifact).resolve(version)
        // A listing error yields no Gradle roots instead of an exception; sorting gives a stable
        // order among the subdirectories.
        val hashDirs = if (moduleDir.isDirectory()) runCatching {
            Files.list(moduleDir).use { dirs ->
                dirs.filter(Path::isDirectory).sorted().toList()
            }
        }.getOrDefault(emptyList()) else emptyList()
        val maven =
            folder.home.resolve(".m2/repository").resolve(group.replace('.', '/'))
                .resolve(artifact).resolve(version)
        return hashDirs + listOf(maven)
    }

    /** Resolves [dir]/[file] only when [file] is a regular file directly inside [dir]. */
    private fun resolveFile(dir: Path, file: String): Path? {
        val candidate = dir.resolve(file)
        // The name check rejects a file string whose last path segment differs from the whole
        // string.
        if (candidate.name == file && candidate.isRegularFile()) {
            return candidate
        }
        return null
    }

    private object NameComparator : Comparator<FoundLibrary> {
        override fun compare(left: FoundLibrary, right: FoundLibrary): Int {
            return left.name.lowercase().compareTo(right.name.lowercase())
        }
    }

    private companion object {
        val namePattern = Regex("[A-Za-z0-9_.+-]+")
    }
}
