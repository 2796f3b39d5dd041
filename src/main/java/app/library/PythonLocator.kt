package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Finds the standard library and the installed packages of each Python project's environments,
 * as reported by the shared Python host.
 */
class PythonLocator : LibraryLocator {
    override val ecosystem = "python"
    override val label = "Python"

    override fun locate(folder: LibraryFolder): Located {
        // A failure inside the host is treated like an empty project list, so both end in
        // Located.NONE.
        val projects = runCatching { PythonHost.projectsIn(folder.root) }.getOrDefault(emptyList())
        if (projects.isEmpty()) return Located.NONE
        // Only folders that exist survive, and distinct merges an environment reported by several
        // projects.
        val sitePackages = projects.flatMap { it.sitePackages }.filter(Files::isDirectory).distinct()
        return when {
            // Projects exist but none has a site-packages folder yet, so the result carries a
            // message instead of libraries.
            sitePackages.isEmpty() -> Located(
                emptyList(),
                "No environment yet: make the project's environment to see its packages.",
            )
            else -> {
                // Several site-packages folders under one interpreter give the same folder, and
                // distinctBy on store.place keeps a single standard library entry.
                val stdlib = sitePackages.mapNotNull(::libraryForInterpreter)
                    .distinctBy { it.store.place }
                // The key lowercases the name but keeps the version, so "Foo 1.0" and "foo 1.0"
                // merge while 1.0 and 2.0 both stay.
                val packages = sitePackages.flatMap(::findDistInfoLibraries)
                    .distinctBy { it.name.lowercase() to it.version }
                    .sortedWith(NameComparator())
                Located(stdlib + packages)
            }
        }
    }

    override fun listPaths(folder: LibraryFolder): List<Path> {
        val markerNames = PythonHost.projectFileNames().flatMap(folder::named)
        // Each marker name is resolved against folder.root, and these full paths are returned first.
        val markers = markerNames.map(folder.root::resolve)
        val projectDirs = markers.mapNotNull(Path::getParent).distinct()
        // Environment folders are guessed beside every marker, whether or not they exist.
        val envs = projectDirs.flatMap { parent ->
            ENV_DIR_NAMES.map(parent::resolve)
        }
        val envSitePackages = envs.flatMap { env ->
            val libDir = env.resolve("lib")
            val pythonDirs = when {
                // An unreadable lib folder counts as holding no python* folders.
                Files.isDirectory(libDir) -> runCatching {
                    Files.list(libDir).use { it.filter(::isPythonDir).toList() }
                }.getOrDefault(emptyList())

                else -> emptyList()
            }
            // pyvenv.cfg is listed even when absent, unlike the site-packages folders that need a
            // python* folder.
            listOf(env.resolve("pyvenv.cfg")) + pythonDirs.map { it.resolve("site-packages") }
        }
        return markers + envSitePackages
    }


    /**
     * Finds the packages installed directly inside one site-packages folder,
     * one for each direct `*.dist-info` directory.
     */
    private fun findDistInfoLibraries(sitePackages: Path): List<FoundLibrary> {
        // A folder that cannot be listed yields no packages.
        val distInfos = runCatching {
            Files.list(sitePackages).use { it.filter(::isDistInfoDir).toList() }
        }.getOrDefault(emptyList())
        return distInfos.mapNotNull { info ->
            val meta = readMetadata(info.resolve("METADATA"))
            // Without a Name header the folder name is used: "my_pkg-1.0.dist-info" becomes
            // "my_pkg".
            val name = meta["name"] ?: info.name.removeSuffix(".dist-info").substringBeforeLast('-')
            val tops = readTopLevelNames(info)
                .filter { Files.exists(sitePackages.resolve(it)) && it != "__pycache__" }
            // A distribution whose entries are all missing from site-packages is left out.
            if (tops.isEmpty()) {
                null
            } else {
                FoundLibrary(ecosystem, name, meta["version"], LibraryStore.Picked(sitePackages, tops))
            }
        }
    }

    /** Name and version from the METADATA headers, stopped at the first blank line. */
    private fun readMetadata(metadata: Path): Map<String, String> =
        runCatching {
            // Headers end at the first blank line, so the description body is never parsed, and a
            // repeated key keeps its last value.
            Files.readAllLines(metadata)
                .asSequence()
                .takeWhile(::isNotBlank)
                .mapNotNull(::parseMetadataLine)
                .filter { isNameOrVersionKey(it) }
                .toMap()
        }.getOrNull().orEmpty()

    /**
     * The importable entries named by `top_level.txt`, or by RECORD's top components as a fallback;
     * a `top_level.txt` name counts as both the folder and the name.py, whichever is present.
     */
    private fun readTopLevelNames(distInfo: Path): List<String> {
        val topLevel = runCatching { Files.readAllLines(distInfo.resolve("top_level.txt")).map { it.trim() }.filter(String::isNotEmpty) }
            .getOrNull()
        val sitePackages = distInfo.parent
        return when {
            // A listed name "yaml" is tried as both "yaml" and "yaml.py", and only the forms found
            // on disk are kept.
            !topLevel.isNullOrEmpty() -> topLevel.filter(::isPlainName)
                .flatMap { listOf(it, "$it.py") }
                .filter { Files.exists(sitePackages.resolve(it)) }
                .distinct()

            else -> runCatching { Files.readAllLines(distInfo.resolve("RECORD")) }
                .getOrElse { emptyList() }
                .asSequence()
                .mapNotNull(::firstRecordField)
                .map(::topLevelName)
                .filter { isImportableEntry(it) }
                .distinct()
                .toList()
        }
    }

    /**
     * The interpreter's standard library, which is the folder holding `os.py`. A virtualenv keeps
     * no copy of it, only a `home` pointer back to the interpreter that made it.
     */
    private fun libraryForInterpreter(sitePackages: Path): FoundLibrary? {
        // Expects the layout lib/python3.12/site-packages, so "python3.12" gives the version
        // "3.12".
        val pythonDir = sitePackages.parent ?: return null
        val version = pythonDir.name.removePrefix("python")
        val libDir = when {
            Files.isRegularFile(pythonDir.resolve("os.py")) -> pythonDir
            else -> {
                // Climbs python3.12 then lib to reach the environment root that holds pyvenv.cfg.
                val envRoot = pythonDir.parent?.parent ?: return null
                val home = readPyvenvConfig(envRoot.resolve("pyvenv.cfg"))["home"] ?: return null
                val homeDir = Path.of(home)
                // Both candidates are built from the parent of `home`, and the first one holding
                // os.py wins.
                listOf(
                    homeDir.parent.resolve("lib").resolve(pythonDir.name),
                    homeDir.parent.resolve("Frameworks/Python.framework/Versions/$version/lib").resolve(pythonDir.name),
                ).firstOrNull { Files.isRegularFile(it.resolve("os.py")) } ?: return null
            }
        }
        return FoundLibrary(
            ecosystem = ecosystem,
            name = "Python standard library",
            version = version.ifEmpty { null },
            store = LibraryStore.Folder(libDir),
            sdk = true,
        )
    }

    private fun readPyvenvConfig(config: Path): Map<String, String> =
        runCatching {
            Files.readAllLines(config).mapNotNull { line ->
                val parts = line.split('=', limit = 2)
                // Splits at the first '=' only, so values may contain '='; lines without one are
                // skipped.
                if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
            }.toMap()
        }.getOrDefault(emptyMap())

    /** RECORD rows are CSV, so a quoted path could itself hold a comma; those are skipped. */
    private fun firstRecordField(line: String): String? =
        if (line.startsWith('"')) null else line.substringBefore(',')

    /**
     * A file at the top, such as "six.py", has no slash and stays whole.
     */
    private fun topLevelName(entry: String): String = entry.substringBefore('/')

    /** A top-level name is a bare file/folder name, never a path that could point elsewhere. */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() &&
            name != "." &&
            name != ".." &&
            name.none { it == '/' || it == '\\' || it == ':' || it == '\u0000' }

    /** An entry can come from RECORD, which names paths rather than top-level packages. */
    private fun isImportableEntry(entry: String): Boolean =
        isPlainName(entry) &&
            !entry.endsWith(".dist-info") &&
            !entry.endsWith(".pth") &&
            !entry.startsWith("__editable__")

    /**
     * Matches any name starting with "python", including "python3.12".
     */
    private fun isPythonDir(path: Path): Boolean = path.name.startsWith("python")

    private fun isDistInfoDir(path: Path): Boolean =
        path.name.endsWith(".dist-info") && Files.isDirectory(path)

    private fun isNotBlank(line: String): Boolean = line.isNotBlank()

    private fun parseMetadataLine(line: String): Pair<String, String>? {
        val colon = line.indexOf(':')
        // Continuation lines begin with whitespace and a colon at index 0 means an empty key; both
        // are rejected.
        return if (colon > 0 && !line[0].isWhitespace()) {
            line.substring(0, colon).lowercase() to line.substring(colon + 1).trim()
        } else {
            null
        }
    }

    private fun isNameOrVersionKey(pair: Pair<String, String>): Boolean =
        pair.first == "name" || pair.first == "version"

    /**
     * Case-insensitive order, so "Django" sorts beside "django-extensions".
     */
    private class NameComparator : Comparator<FoundLibrary> {
        override fun compare(a: FoundLibrary, b: FoundLibrary): Int =
            a.name.lowercase().compareTo(b.name.lowercase())
    }

    private companion object {
        /**
         * Folder names tried beside each marker, in this order.
         */
        val ENV_DIR_NAMES = listOf(".venv", "venv", "env")
    }
}
