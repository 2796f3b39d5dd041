package com.altatix.library

import app.library.BundlerLibraries
import app.library.CacheRegistry
import app.library.CargoEcosystem
import app.library.CodedException
import app.library.ComposerLibraries
import app.library.CppLibraryDetector
import app.library.DartPubScanner
import app.library.DispatcherProvider
import app.library.GoEcosystem
import app.library.JdkLibraryLocator
import app.library.JvmSourceLocator
import app.library.LibraryIndex
import app.library.LibraryLocator
import app.library.LibraryService
import app.library.LoadingCache
import app.library.MixDepsScanner
import app.library.NpmEcosystem
import app.library.NuGetEcosystem
import app.library.PythonLocator
import app.library.SwiftPmEcosystem
import com.altatix.cache.MemoryPolicy
import com.altatix.client.library.LibrariesResponse
import com.altatix.client.library.LibraryEntriesResponse
import com.altatix.client.library.LibraryEntryResponse
import com.altatix.client.library.LibraryGroupResponse
import com.altatix.client.library.LibraryHitResponse
import com.altatix.client.library.LibraryOpenResponse
import com.altatix.client.library.LibraryResponse
import com.altatix.client.library.LibrarySearchResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The backend behind the "External Libraries" panel: it finds the libraries of each ecosystem
 * under a folder and answers the browse, open and search calls on them.
 */
class DefaultLibraryManager(
    /** The JVM libraries found under a root. */
    private val scanner: suspend (Path) -> List<JvmLibrary>,
    /** Turns a library file's URI and the root it was listed for into the URL an open hands back. */
    private val pathFormatter: (uri: String, root: Path) -> String,
    private val home: Path = Path.of(System.getProperty("user.home")),
    private val environment: Map<String, String> = System.getenv(),
    /** Ordered; the panel lists the ecosystems in this order. */
    internal val locators: List<LibraryLocator> = defaultLocators,
    /** Runs the caches' loads. */
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : LibraryService {

    /**
     * Every library found under one folder, cached per ecosystem, folder and listing stamp.
     */
    private val libraryListCache = LoadingCache<ListKey, Located>(
        scope,
        MemoryPolicy(
            maxEntries = 64,
            maxWeight = 4L * 1024L * 1024L,
        ),
        weigher = { located -> 512L + 512L * located.libraries.size },
    )

    /** Each library's file index, by library id. */
    private val fileNameCache = LoadingCache<String, LibraryIndex>(
        scope,
        MemoryPolicy(
            maxEntries = 2_048,
            maxWeight = 32L * 1024L * 1024L,
        ),
        weigher = { index -> index.estimatedSize },
    )

    /** The library behind each id the panel hands out, and the root it was listed for. */
    internal val openLibraries = ConcurrentHashMap<String, Pair<FoundLibrary, Path>>()

    // At most four indexes load at once.
    private val semaphore = Semaphore(4)

    override suspend fun listLibraries(root: Path, names: List<String>): LibrariesResponse {
        val folder = scanFolder(root, names)

        // Ask every ecosystem at once.
        val located = coroutineScope {
            locators.map { locator -> async { locator to locate(locator, folder) } }.awaitAll()
        }

        // Sorting on whether a library is compiled puts libraries with sources first, and the sort
        // is stable, so distinctBy keeps the source entry when the same sdk flag, name and version
        // also turn up compiled. The last sort puts SDKs first, then orders names ignoring case.
        return LibrariesResponse(
            located.mapNotNull { (locator, result) ->
                if (result.libraries.isEmpty() && result.hint == null) return@mapNotNull null
                // One entry per sdk flag, case-folded name and version.
                val unique = result.libraries
                    .sortedBy { it.contents == FoundLibrary.COMPILED }
                    .distinctBy { Triple(it.sdk, it.name.lowercase(), it.version) }
                    .sortedWith(compareBy<FoundLibrary> { !it.sdk }.thenBy { it.name.lowercase() })
                // Building each response records the kept library's id in openLibraries, so only a
                // listing makes an id usable by the later browse, open and search calls.
                LibraryGroupResponse(
                    locator.ecosystem,
                    locator.label,
                    unique.map { it.toResponse(root) },
                    result.hint,
                )
            },
        )
    }

    suspend fun matchFiles(
        root: Path,
        names: List<String>,
        folders: List<String>,
        files: List<String>,
    ): List<String> {
        if (folders.isEmpty() && files.isEmpty()) return emptyList()

        // Compiled libraries have no files to open.
        val libraries = resolveLibraries(root, names, libraryId = null)
            .filterNot { (_, library, _) -> library.contents == FoundLibrary.COMPILED }
        val uris = LinkedHashSet<String>()

        // Folder matches win: file names are tried only when no folder matched.
        for (folder in folders) {
            for ((_, library, index) in libraries) {
                // This takes the exact folder, or else the first indexed path ending in "/folder".
                // The continue skips the library when neither matches.
                val match = if (index.containsPath(folder)) folder
                else index.paths.firstOrNull { it.endsWith("/$folder") } ?: continue
                uris += runInterruptible(Dispatchers.IO) { library.uriOf(match, index) }
                // At most ten URIs are returned. The LinkedHashSet drops repeats and keeps them in
                // the order they were found.
                if (uris.size >= 10) return uris.toList()
            }
            // This returns after the first folder that matched anything, so later folders and all
            // file names are skipped.
            if (uris.isNotEmpty()) return uris.toList()
        }
        // Each file matches a whole path or its trailing segments, in listing order, until ten
        // URIs are found.
        for (file in files) {
            libraries.forEach { (_, library, index) ->
                index.paths.forEach { path ->
                    if (path == file || path.endsWith("/$file")) {
                        uris += runInterruptible(Dispatchers.IO) { library.uriOf(path, index) }
                        if (uris.size >= 10) return uris.toList()
                    }
                }
            }
        }
        return uris.toList()
    }

    suspend fun findPackages(
        root: Path,
        names: List<String>,
        className: String,
    ): List<LibraryPackageMatch> {
        // "/kotlinx/coroutines/" becomes "kotlinx/coroutines".
        val qualifiedClass = className.trim('/')

        // Relative paths and crate references are not package paths.
        if (qualifiedClass.isEmpty()
            || qualifiedClass == "."
            || qualifiedClass == ".."
            || qualifiedClass.startsWith("./")
            || qualifiedClass.startsWith("../")
            || qualifiedClass.startsWith("crate:")
        ) return emptyList()

        // Sources come before compiled libraries. The stable sort by strength below keeps that
        // order among equal strengths.
        val candidates = resolveLibraries(root, names, libraryId = null)
            .sortedBy { (_, library, _) -> library.contents == FoundLibrary.COMPILED }
        val matches: List<Pair<Int, LibraryPackageMatch>> = candidates.mapNotNull { (libraryId, library, index) ->
            val (strength, path) = resolvePath(library, index, qualifiedClass) ?: return@mapNotNull null
            strength to LibraryPackageMatch(libraryId, library.name, path)
        }
        if (matches.isNotEmpty()) {
            // Stronger matches first.
            return matches.sortedBy { it.first }.map { it.second }.take(10)
        }
        // No package matched: the last segment may be a class inside a package.
        if ('/' !in qualifiedClass) return emptyList()
        // This is reached only with no package match and a query holding a slash.
        return findClasses(candidates, qualifiedClass)
    }

    /**
     * Looks for the Kotlin files of [qualifiedClass]'s package that declare it, in every library
     * with sources.
     */
    private suspend fun findClasses(
        candidates: List<Triple<String, FoundLibrary, LibraryIndex>>,
        qualifiedClass: String,
    ): List<LibraryPackageMatch> {
        // For "kotlinx/coroutines/Job" these are "kotlinx.coroutines.Job", "kotlinx/coroutines",
        // "Job", "kotlinx/coroutines/" and "/kotlinx/coroutines/".
        val className = qualifiedClass.replace('/', '.')
        val packageName = qualifiedClass.substringBeforeLast('/')
        val classBase = qualifiedClass.substringAfterLast('/')
        val sourcePrefix = "$packageName/"
        val sourceInfix = "/$packageName/"
        val matches = ArrayList<LibraryPackageMatch>()
        for ((libraryId, library, index) in candidates) {
            if (library.contents == FoundLibrary.COMPILED) continue

            // Kotlin files in the package folder, at the top or nested deeper.
            val packageFiles = index.paths.filter { path ->
                path.endsWith(".kt") &&
                    (path.startsWith(sourcePrefix) || sourceInfix in path)
            }
            if (packageFiles.isEmpty()) continue

            // Files named like the class come first, then every file directly in the package folder.
            val directFiles = packageFiles.filter { path ->
                val fileBase = path.substringAfterLast('/')
                // This matches at any depth under the package, and by substring, so "Job" also
                // picks "JobSupport.kt".
                fileBase.contains(classBase, ignoreCase = true)
            }
            val siblingFiles = packageFiles.filter { path ->
                val rest = if (path.startsWith(sourcePrefix)) path.removePrefix(sourcePrefix)
                else path.substringAfter(sourceInfix)
                '/' !in rest
            }
            // Name matches come first, and distinct keeps each file at its first position. At most
            // 40 files are read per library.
            val probes = (directFiles + siblingFiles).distinct().take(40)
            for (path in findClass(library.store, probes, className)) {
                matches += LibraryPackageMatch(libraryId, library.name, path)
                if (matches.size >= 10) return matches
            }
        }
        return matches
    }

    private suspend fun findClass(store: LibraryStore, paths: List<String>, className: String): List<String> {
        val sources = runInterruptible(Dispatchers.IO) {
            // An archive that cannot be opened or read gives no sources at all. For folders, only
            // a file that fails to read is dropped.
            when (store) {
                is LibraryStore.Archive -> runCatching {
                    // One named entry per candidate, not a scan of the whole archive.
                    ZipFile(store.file.toFile()).use { zip ->
                        paths.mapNotNull { path ->
                            zip.getEntry(path)?.let { entry ->
                                path to zip.getInputStream(entry).bufferedReader().use { it.readText() }
                            }
                        }
                    }
                }.getOrDefault(emptyList())

                is LibraryStore.Folder -> paths.mapNotNull { path ->
                    runCatching { path to Files.readString(store.dir.resolve(path)) }.getOrNull()
                }

                is LibraryStore.Picked -> paths.mapNotNull { path ->
                    runCatching { path to Files.readString(store.dir.resolve(path)) }.getOrNull()
                }
            }
        }
        if (sources.isEmpty()) return emptyList()

        // Keep the files that declare a type of the class's simple name.
        return withContext(DispatcherProvider.compute()) {
            val simpleName = className.substringAfterLast('.')
            // With \b on both sides, "interface Job" matches but "class JobSupport" does not.
            // "data class Job" and "enum class Job" match through "class Job".
            val declaration = Regex("""\b(class|interface|object|typealias)\s+${Regex.escape(simpleName)}\b""")
            sources.filter { (_, text) -> declaration.containsMatchIn(text) }.map { (path, _) -> path }
        }
    }

    /**
     * Every library the request covers, with its index: the one [libraryId] names, otherwise
     * every library listed.
     */
    private suspend fun resolveLibraries(
        root: Path,
        names: List<String>,
        libraryId: String?,
    ): List<Triple<String, FoundLibrary, LibraryIndex>> {
        val ids = if (libraryId != null) {
            // This only checks the id. It fails when no listing has handed the id out.
            openLibraries[libraryId] ?: throw CodedException(
                404,
                "That library is no longer listed; open External Libraries again.",
            )
            listOf(libraryId)
        } else {
            // Listing again refreshes openLibraries, so every id it returns is found in the map
            // below.
            listLibraries(root, names).groups.flatMap { group -> group.libraries.map { it.id } }
        }
        return coroutineScope {
            ids.mapNotNull { id ->
                openLibraries[id]?.let { (library, _) ->
                    async { Triple(id, library, loadIndex(id, library)) }
                }
            }.awaitAll()
        }
    }

    /**
     * Where [query] (a package path) lives inside [library], with the strength of the match:
     * 0 when it names the library itself, 1 when a top-level folder holds it, 2 when a folder of
     * that name sits deeper. Null when nothing matches.
     */
    fun resolvePath(
        library: FoundLibrary,
        index: LibraryIndex,
        query: String,
    ): Pair<Int, String>? {
        val libraryName = library.name.trim('/')
        val package_ = "$query/"
        // Strength 0 with an empty root means the library itself, with no folder of the query's
        // name inside it.
        if (sameName(query, libraryName, library.ecosystem)) {
            val root = when {
                index.paths.any { it.startsWith(package_) } -> query
                library.ecosystem == "swiftpm" ->
                    if (index.paths.any { it.startsWith("Sources/$query/") }) "Sources/$query" else ""
                else -> ""
            }
            return 0 to root
        }
        // A query that starts with the library's name and a slash, such as "serde/de" in library
        // "serde", looks for "de" inside the library. The length check leaves at least one
        // character after the slash.
        if (libraryName.isNotEmpty() && query.length > libraryName.length + 1 && query[libraryName.length] == '/') {
            val prefix = query.substring(0, libraryName.length)
            if (sameName(prefix, libraryName, library.ecosystem)) {
                val inside = query.substring(libraryName.length + 1)
                sourceRoot(
                    index.paths,
                    inside,
                    allowSrc = library.ecosystem == "cargo" || library.ecosystem == "swiftpm",
                )?.let { return 0 to it }
            }
        }
        if (index.paths.any { it.startsWith(package_) }) return 1 to query

        // Cargo crates keep their sources under `src`.
        if (library.ecosystem == "cargo" && '/' in query) {
            val crate = query.substringBefore('/')
            val tail = query.substringAfter('/')
            // For "serde_json/value" this looks under "serde_json/src/value".
            val cargoPath = "$crate/src/$tail"
            if (index.paths.any { it.startsWith("$cargoPath/") }) return 1 to cargoPath
        }

        // The first path holding a folder of that name decides.
        val nested = "/$query/"
        // For path "a/b/kotlinx/coroutines/Job.kt" and query "kotlinx/coroutines", position is 3
        // and the result is "a/b/kotlinx/coroutines". The order of index.paths decides which
        // path wins.
        index.paths.firstNotNullOfOrNull { path ->
            val position = path.indexOf(nested)
            if (position >= 0) path.substring(0, position + 1 + query.length) else null
        }?.let { return 2 to it }

        return null
    }

    private fun sourceRoot(paths: List<String>, package_: String, allowSrc: Boolean): String? {
        if (paths.any { it.startsWith("$package_/") }) return package_
        if (allowSrc) {
            "src/$package_".takeIf { candidate -> paths.any { it.startsWith("$candidate/") } }?.let { return it }
            "Sources/$package_".takeIf { candidate -> paths.any { it.startsWith("$candidate/") } }?.let { return it }
        }
        // Same slicing as in resolvePath: the part of the first path up to and including the
        // folder.
        val nested = "/$package_/"
        return paths.firstNotNullOfOrNull { path ->
            val position = path.indexOf(nested)
            if (position >= 0) path.substring(0, position + 1 + package_.length) else null
        }
    }

    private fun sameName(
        first: String,
        second: String,
        ecosystem: String,
    ): Boolean = first == second
        // Cargo names compare with underscores and dashes alike.
        || (ecosystem == "cargo" && first.replace('_', '-') == second.replace('_', '-'))
        // SwiftPM names compare case-insensitively.
        || (ecosystem == "swiftpm" && first.equals(second, ignoreCase = true))

    override suspend fun clearCache(path: Path) {
        // Only this root's listing cache is dropped. File indexes and ids already handed out stay.
        libraryListCache.invalidateAll { key -> key.root == path }
    }

    /** Publish the library caches to the cache registry. */
    fun registerCaches(registry: CacheRegistry) {
        registry.register("External Libraries · libraries found", libraryListCache)
        registry.register("External Libraries · file names", fileNameCache)
    }

    override suspend fun listEntries(libraryId: String, folder: String): LibraryEntriesResponse {
        val (library, _) = openLibraries[libraryId] ?: throw CodedException(
            404,
            "That library is no longer listed; open External Libraries again.",
        )
        val entries = when (val store = library.store) {
            is LibraryStore.Archive -> {
                // Archive stores list and resolve through the library's index, so it is loaded or
                // taken from the cache first. Other stores work from the path alone.
                val index = loadIndex(libraryId, library)
                runInterruptible(Dispatchers.IO) { store.list(folder, index) }
            }
            else -> runInterruptible(Dispatchers.IO) { store.list(folder) }
        }
        return LibraryEntriesResponse(
            libraryId,
            LibraryStore.sanitize(folder),
            entries.map { LibraryEntryResponse(it.name, it.path, it.folder) },
        )
    }

    override suspend fun openFile(libraryId: String, name: String): LibraryOpenResponse {
        val (library, root) = openLibraries[libraryId] ?: throw CodedException(
            404,
            "That library is no longer listed; open External Libraries again.",
        )

        // A compiled library's classes do not open as files.
        if (library.contents == FoundLibrary.COMPILED && name.endsWith(".class")) throw CodedException(
            415,
            "${library.name} has no sources on this machine, only its compiled classes.",
        )

        // Only ".class" names are refused for compiled libraries. Any other name still goes to the
        // store.
        val uri = when (val store = library.store) {
            is LibraryStore.Archive -> {
                val index = loadIndex(libraryId, library)
                runInterruptible(Dispatchers.IO) { store.uri(name, index) }
            }
            else -> runInterruptible(Dispatchers.IO) { store.uri(name) }
        }
        return LibraryOpenResponse(pathFormatter(uri, root))
    }

    override suspend fun getLibrary(
        root: Path,
        names: List<String>,
        ecosystem: String,
        name: String,
        version: String?,
    ): LibraryResponse {
        val locator = locators.firstOrNull { it.ecosystem == ecosystem }
            ?: throw CodedException(404, "Libraries of $ecosystem are not shown.")
        val folder = scanFolder(root, names)
        // This does not go through the listing cache, but the response still registers the id for
        // later calls.
        val library = runInterruptible(Dispatchers.IO) { locator.findLibrary(folder, name, version) }
            ?: throw CodedException(
                404,
                name + (version?.let { " $it" } ?: "") + " is not on this machine yet.",
            )
        return library.toResponse(root)
    }

    override suspend fun searchNames(root: Path, names: List<String>, query: String, libraryId: String?): LibrarySearchResponse {
        val libraries = resolveLibraries(root, names, libraryId)
        val (matches, total) = NameSearch.search(query, libraries, 100)
        // An index that does not cover its whole library makes the search incomplete.
        val truncated = libraries.any { (_, _, index) -> index.truncated }
        val hits = matches.map { hit ->
            LibraryHitResponse(
                hit.id,
                hit.library.name,
                hit.library.version,
                hit.path,
                hit.name,
            )
        }
        // The "best N" note takes precedence, but the complete flag still reports an incomplete
        // index.
        val note = when {
            total > matches.size -> "The best ${matches.size} of $total."
            truncated -> "Some libraries are larger than can be searched whole."
            else -> null
        }
        return LibrarySearchResponse(query, hits, total, libraries.size, !truncated, note)
    }

    override suspend fun searchText(root: Path, names: List<String>, query: String, libraryId: String?): LibrarySearchResponse {
        // The query needs two characters after trimming. No libraries are resolved, so the count
        // is 0.
        if (query.trim().length < 2) return LibrarySearchResponse(query, emptyList(), 0, 0, note = "Type at least two characters.")

        // Libraries with sources before compiled ones.
        val libraries = resolveLibraries(root, names, libraryId)
            .sortedBy { (_, library, _) -> library.contents == FoundLibrary.COMPILED }
        val result = runInterruptible(Dispatchers.IO) { TextSearch.search(query, libraries, 200) }
        val hits = result.hits.map { hit ->
            LibraryHitResponse(
                hit.id,
                hit.library.name,
                hit.library.version,
                hit.path,
                hit.path.substringAfterLast('/'),
                hit.line,
                hit.text,
            )
        }
        return LibrarySearchResponse(query, hits, result.total, libraries.size, result.complete, result.note)
    }

    /** One request against one folder: everything the ecosystems need to look there. */
    private suspend fun scanFolder(root: Path, names: List<String>): LibraryFolder = LibraryFolder(
        root,
        names,
        home,
        environment,
        scanner(root),
    )

    /** The library's file index through the cache; at most four load at once. */
    internal suspend fun loadIndex(libraryId: String, library: FoundLibrary): LibraryIndex =
        fileNameCache.getOrLoad(libraryId) {
            // The permit is taken inside the loader, so an index already in the cache comes back
            // without waiting for one of the four permits.
            semaphore.withPermit {
                runInterruptible(Dispatchers.IO) {
                    library.store.index()
                }
            }
        }

    /**
     * One ecosystem's libraries, through the listing cache when the ecosystem can stamp its
     * listing. A failure becomes an empty result with a hint.
     */
    internal suspend fun locate(locator: LibraryLocator, folder: LibraryFolder): Located {
        // A failure in listPaths, in the stamp or in locate ends up as the same hint.
        return try {
            // Any change to a listed path or its modification time gives a new stamp. The order of
            // the paths counts too.
            val stamp = runInterruptible(Dispatchers.IO) {
                locator.listPaths(folder)?.let { paths -> listingStamp(paths) }
            }
            val loader: suspend () -> Located = { runInterruptible(Dispatchers.IO) { locator.locate(folder) } }
            // With no listing to stamp, the ecosystem is located again on every call.
            if (stamp == null) {
                loader()
            } else {
                // The stamp is part of the key, so a changed listing or modification time loads
                // afresh. The entry under the old stamp stays until it is evicted or cleared.
                libraryListCache.getOrLoad(ListKey(locator.ecosystem, folder.root, stamp), loader)
            }
        } catch (e: Exception) {
            // Cancellation must propagate. Turning it into a hint would let a cancelled request
            // carry on as if the ecosystem were empty.
            if (e is CancellationException) throw e
            System.err.println("External Libraries: ${locator.label} could not be read: $e")
            Located(emptyList(), "Could not read the ${locator.label} libraries.")
        }
    }

    /** A stamp of the listed paths and their modification times (-1 where unreadable). */
    private fun listingStamp(paths: List<Path>): String =
        hash(
            paths.joinToString(separator = "\n") { path ->
                val modified = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(-1L)
                "$path $modified"
            },
        )

    private fun FoundLibrary.toResponse(root: Path): LibraryResponse {
        // The id depends only on ecosystem, place, version and name, so it stays the same across
        // listings, and packages sharing one place (a site-packages folder) keep apart. Listing it
        // again under another root replaces the root that an open formats its URL against.
        val id = hash("$ecosystem\n${store.place}\n$version\n$name")
        // Remember the library behind the id for later calls.
        openLibraries[id] = this to root
        val place = store.place.toString()
        // A place under the home folder shows as "~" plus the rest, e.g. "<home>/.m2/x" shows as
        // "~/.m2/x".
        val display = when {
            place.startsWith(home.toString()) -> "~" + place.removePrefix(home.toString())
            else -> place
        }
        return LibraryResponse(
            id,
            ecosystem,
            name,
            version,
            if (sdk) "sdk" else "library",
            contents,
            display,
        )
    }

    /** The URI a library file opens under. */
    private fun FoundLibrary.uriOf(path: String, index: LibraryIndex): String = when (val store = store) {
        is LibraryStore.Archive -> store.uri(path, index)
        else -> store.uri(path)
    }

    private data class ListKey(
        val ecosystem: String,
        val root: Path,
        val stamp: String,
    )

    companion object {
        /** The locators used by default, in the order the panel lists them. */
        private val defaultLocators: List<LibraryLocator> = listOf(
            JdkLibraryLocator(),
            JvmSourceLocator("gradle", "Gradle"),
            JvmSourceLocator("maven", "Maven"),
            SwiftPmEcosystem(),
            CargoEcosystem(),
            PythonLocator(),
            NpmEcosystem(),
            GoEcosystem(),
            CppLibraryDetector(),
            NuGetEcosystem(),
            ComposerLibraries(),
            BundlerLibraries(),
            DartPubScanner(),
            MixDepsScanner(),
        )

        /** The first 16 hex digits of the text's SHA-256. */
        private fun hash(text: String): String {
            // Sixteen hex digits are the first 8 bytes. "%02x" writes a negative byte as two
            // digits, e.g. -1 as "ff".
            val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
