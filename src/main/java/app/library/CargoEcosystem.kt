/*
 * Finds the Rust crates a project uses and the Rust standard library source on disk, and reports
 * them with a short note. `locate` reads package entries from `Cargo.lock`, keeps registry crates
 * whose unpacked source folder exists, and adds the standard library from the toolchain the
 * project pins, if any. `listPaths` gives the manifests, registry source folders and toolchain
 * paths that these lookups depend on. All TOML parsing goes through one shared mapper, and every
 * file or directory read falls back to an empty result on failure.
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

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Cargo root for Rust. Reads crate versions from `Cargo.lock`, then finds each crate's unpacked
 * source under `$CARGO_HOME/registry/src/`. Crates from Git are skipped and only counted.
 *
 * Also discovers the Rust standard library under `$RUSTUP_HOME/toolchains/<chan>/lib/rustlib/src/rust/library/`.
 */
class CargoEcosystem : LibraryLocator {

    override val ecosystem: String = "cargo"
    override val label: String = "Cargo"

    /**
     * The result is the project's manifests, then every registry source subdirectory, then the
     * toolchains folder and both pin files, whether or not they exist.
     */
    override fun listPaths(folder: LibraryFolder): List<Path> {
        val cargoHome = folder.environment["CARGO_HOME"]?.let(Path::of) ?: folder.home.resolve(".cargo")
        val rustupHome = folder.environment["RUSTUP_HOME"]?.let(Path::of) ?: folder.home.resolve(".rustup")

        val manifests = (folder.named("Cargo.lock") + folder.named("Cargo.toml")).map(folder.root::resolve)
        val registrySrc = cargoHome.resolve("registry/src")
        val sourceTrees = listSubdirectories(registrySrc)
        val toolchainFiles = listOf(
            rustupHome.resolve("toolchains"),
            folder.root.resolve("rust-toolchain.toml"),
            folder.root.resolve("rust-toolchain"),
        )

        return manifests + sourceTrees + toolchainFiles
    }

    override fun locate(folder: LibraryFolder): Located {
        val lockFiles = folder.named("Cargo.lock")

        // A project with only `Cargo.toml` still goes on, so it gets the "no lockfile" note and
        // the standard library.
        if (lockFiles.isEmpty() && folder.named("Cargo.toml").isEmpty()) return Located.NONE

        val cargoHome = folder.environment["CARGO_HOME"]?.let(Path::of) ?: folder.home.resolve(".cargo")
        val registrySrc = cargoHome.resolve("registry/src")
        val indexDirs = listSubdirectories(registrySrc)

        // Only lockfiles are parsed; `distinct` drops identical name, version and source entries
        // that appear in more than one lockfile.
        val packages = lockFiles.flatMap { name -> parseCargoPackages(folder.root.resolve(name)) }.distinct()

        var fromGit = 0
        var missing = 0
        // Each Git crate and each registry crate with no source folder adds one to its counter,
        // which feeds the note below.
        val crates = packages.mapNotNull { (name, version, source) ->
            if (source.startsWith("git+")) {
                fromGit++
                return@mapNotNull null
            }
            val cratePath = locateRegistryCrate(indexDirs, name, version)
            if (cratePath == null) missing++
            cratePath?.let { FoundLibrary(ecosystem, name, version, store = LibraryStore.Folder(it)) }
        }.sortedWith(LibraryNameComparator())

        // Rust standard library: not listed in any lockfile, lives under $RUSTUP_HOME.
        val rustStd = findRustStdLibrary(folder)

        // For example, 2 missing and 1 Git crate give "2 not fetched (cargo fetch); 1 from Git,
        // not shown". If no part applies, the hint is null.
        val note = listOf(
            if (lockFiles.isEmpty()) "No Cargo.lock yet: build the project once to pin its crates." else null,
            if (missing > 0) "$missing not fetched (cargo fetch)" else null,
            if (fromGit > 0) "$fromGit from Git, not shown" else null,
        ).filterNotNull().joinToString("; ").ifEmpty { null }

        // The standard library, when found, always comes before the sorted crates.
        return Located(libraries = (listOfNotNull(rustStd) + crates), hint = note)
    }

    /**
     * An unreadable or malformed file yields an empty list. Entries lacking any of name, version
     * or source, such as local path crates, are dropped.
     */
    private fun parseCargoPackages(path: Path): List<Triple<String, String, String>> = runCatching {
        val doc = tomlMapper.readTree(Files.readString(path))
        doc.path("package").mapNotNull { pkg: JsonNode ->
            val name = pkg.path("name").asString("")
            val version = pkg.path("version").asString("")
            val source = pkg.path("source").asString("")
            if (name.isEmpty() || version.isEmpty() || source.isEmpty()) null else Triple(name, version, source)
        }
    }.getOrDefault(emptyList())

    private fun locateRegistryCrate(
        indexDirs: List<Path>,
        name: String,
        version: String,
    ): Path? {
        // For example, name `serde` and version `1.0.200` pass and are looked up as
        // `serde-1.0.200`. A name with `/` or `..` fails the pattern and returns null.
        if (!name.matches(packageNamePattern) || !version.matches(versionPattern)) return null
        for (indexDir in indexDirs) {
            val candidate = indexDir.resolve("$name-$version").normalize()
            // The parent check keeps a match only if it sits directly in the index folder. Index
            // folders are searched in sorted order, and the first hit wins.
            if (candidate.parent == indexDir.normalize() && Files.isDirectory(candidate)) return candidate
        }
        return null
    }

    private fun findRustStdLibrary(folder: LibraryFolder): FoundLibrary? {
        val rustupHome = folder.environment["RUSTUP_HOME"]?.let(Path::of) ?: folder.home.resolve(".rustup")
        val toolchainsDir = rustupHome.resolve("toolchains")
        val toolchains = listSubdirectories(toolchainsDir).filter {
            Files.isDirectory(it.resolve("lib/rustlib/src/rust/library"))
        }
        if (toolchains.isEmpty()) return null

        // Prefer the toolchain the project pins (its channel prefixes the directory name, as in
        // `stable-<host>`), then any stable one, then the first. The version label is the part
        // of the directory name before the first '-'.
        val channel = readToolchainChannel(folder)
        // `&&` binds tighter than `||`, so a null channel matches nothing here. Channel `stable`
        // selects `stable-<host>` or a folder named exactly `stable`.
        val chosen = toolchains.firstOrNull { channel != null && it.name.startsWith("$channel-") || it.name == channel }
            ?: toolchains.firstOrNull { it.name.startsWith("stable-") }
            ?: toolchains.first()

        return FoundLibrary(
            ecosystem = ecosystem,
            name = "Rust standard library",
            version = chosen.name.substringBefore('-'),
            store = LibraryStore.Folder(chosen.resolve("lib/rustlib/src/rust/library")),
            sdk = true,
        )
    }

    /** The channel a project pins in `rust-toolchain.toml`, else `rust-toolchain`. */
    private fun readToolchainChannel(folder: LibraryFolder): String? {
        val toml = folder.root.resolve("rust-toolchain.toml")
        // When the `.toml` file exists, its channel alone decides the result, and `rust-toolchain`
        // is never read, even if the channel is missing or unparsable.
        if (Files.isRegularFile(toml)) {
            return runCatching {
                tomlMapper.readTree(Files.readString(toml)).path("toolchain").path("channel").asString("")
            }.getOrNull()?.ifEmpty { null }
        }
        val plain = folder.root.resolve("rust-toolchain")
        if (!Files.isRegularFile(plain)) return null
        // Only the first line of the trimmed file counts. A blank file gives null.
        return runCatching { Files.readString(plain).trim().lineSequence().firstOrNull() }
            .getOrNull()?.ifEmpty { null }
    }

    private fun listSubdirectories(path: Path): List<Path> {
        // Entries are sorted by path, so "first" choices elsewhere in this class are repeatable.
        // Any listing error gives an empty list.
        if (!Files.isDirectory(path)) return emptyList()
        return try {
            Files.list(path).use { stream ->
                stream.filter(Path::isDirectory).sorted().toList()
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Names compare case-insensitively. `sortedWith` is stable, so crates with the same name keep
     * their lockfile order.
     */
    private class LibraryNameComparator : Comparator<FoundLibrary> {
        override fun compare(a: FoundLibrary, b: FoundLibrary): Int =
            a.name.lowercase().compareTo(b.name.lowercase())

    }

    companion object {
        private val tomlMapper = TomlMapper.builder().build()
        private val packageNamePattern = Regex("[A-Za-z0-9_-]+")
        /**
         * A version must start with a digit and may then hold letters, digits, `.`, `+` and `-`,
         * as in `1.0.0-beta.1+build`.
         */
        private val versionPattern = Regex("[0-9][A-Za-z0-9.+-]*")
    }
}
