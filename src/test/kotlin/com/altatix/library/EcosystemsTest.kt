/*
 * Runs the default library manager over small project and home folders built by Fixture, one test
 * per ecosystem, checking listed names, versions, kinds, contents, places and hints. Each test
 * writes the marker file that brings an ecosystem in, the lock or state files it reads, and the
 * folders its libraries are found in, with environment variables pointing at folders under the
 * fixture's home. In several tests, dependencies declared but not found appear only as a count in
 * the group's hint.
 */
package com.altatix.library

import java.nio.file.Path
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class EcosystemsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the JDK of JAVA_HOME is listed with its sources, in the first group`() {
        val fixture = Fixture(dir)
        fixture.file("Main.java", "class Main {}")
        // The version comes from the release file, without its quotes.
        fixture.file("${fixture.home}/jdk-21/release", "JAVA_VERSION=\"21.0.2\"")
        fixture.zip("${fixture.home}/jdk-21/lib/src.zip", "java.base/java/lang/Object.java" to "class Object {}")
        fixture.environment["JAVA_HOME"] = "${fixture.home}/jdk-21"

        val groups = runBlocking { fixture.manager.listLibraries(fixture.root, fixture.names) }.groups
        assertEquals("jdk", groups.first().ecosystem)
        val jdk = groups.first().libraries.single { it.name == "jdk-21" }
        assertEquals("21.0.2" to "sdk", jdk.version to jdk.kind)
        // The place shows the fixture's home folder, given to the manager as home, as ~.
        assertEquals("~/jdk-21/lib/src.zip", jdk.place)
    }

    @Test
    fun `Gradle and Maven list the scanner's libraries from their caches, or ask for a sync`() {
        val fixture = Fixture(dir)
        fixture.file("build.gradle")
        fixture.file("pom.xml")
        // The scanner returns both libraries as Gradle ones, so the Maven group gets none.
        fixture.jvm += JvmLibrary("gradle", "org.example:lib", "1.0")
        fixture.jvm += JvmLibrary("gradle", "org.example:core", "2.0")
        fixture.environment["GRADLE_USER_HOME"] = "${fixture.home}/gradle"
        // lib has a sources jar in the Gradle cache under GRADLE_USER_HOME; core has only a
        // compiled jar, in the Maven local repository.
        fixture.zip("${fixture.home}/gradle/caches/modules-2/files-2.1/org.example/lib/1.0/ab12/lib-1.0-sources.jar", "a/A.kt" to "")
        fixture.zip("${fixture.home}/.m2/repository/org/example/core/2.0/core-2.0.jar", "a/A.class" to "")

        val gradle = fixture.group("gradle")
        // core is still listed, as compiled, and lib as source; the one without sources is counted
        // in the hint.
        assertEquals(listOf("org.example:core" to "compiled", "org.example:lib" to "source"), gradle.libraries.map { it.name to it.contents })
        assertTrue(gradle.hint!!.startsWith("1 without a sources jar"))
        assertEquals("Sync the Maven project in the build panel to list its libraries.", fixture.group("maven").hint)
    }

    @Test
    fun `Cargo lists registry crates and the Rust standard library, counting Git crates`() {
        val fixture = Fixture(dir)
        fixture.file("Cargo.toml")
        // app has no source line and is not listed; serde comes from the registry; patched, from
        // Git, is only counted.
        fixture.file(
            "Cargo.lock",
            """
            [[package]]
            name = "app"
            version = "0.1.0"

            [[package]]
            name = "serde"
            version = "1.0.200"
            source = "registry+https://github.com/rust-lang/crates.io-index"

            [[package]]
            name = "patched"
            version = "0.2.0"
            source = "git+https://example.com/patched#abc"
            """.trimIndent(),
        )
        fixture.environment["CARGO_HOME"] = "${fixture.home}/cargo"
        fixture.environment["RUSTUP_HOME"] = "${fixture.home}/rustup"
        fixture.file("${fixture.home}/cargo/registry/src/index.crates.io-6f17d22bba15001f/serde-1.0.200/src/lib.rs")
        // The toolchain's library folder gives the standard library, named stable after its
        // toolchain folder and listed first as sdk.
        fixture.dir("${fixture.home}/rustup/toolchains/stable-x86_64-unknown-linux-gnu/lib/rustlib/src/rust/library")

        val cargo = fixture.group("cargo")
        assertEquals(listOf("Rust standard library stable", "serde 1.0.200"), fixture.listed("cargo"))
        assertEquals("sdk", cargo.libraries.first().kind)
        assertEquals("1 from Git, not shown", cargo.hint)
    }

    @Test
    fun `npm lists the installed dependencies and counts the missing`() {
        val fixture = Fixture(dir)
        // Both dependency maps are read: left-pad takes its version from its own package.json,
        // while absent has no folder.
        fixture.file("package.json", """{"dependencies": {"left-pad": "^1"}, "devDependencies": {"absent": "1"}}""")
        fixture.file("node_modules/left-pad/package.json", """{"version": "1.3.0"}""")

        assertEquals(listOf("left-pad 1.3.0"), fixture.listed("npm"))
        assertEquals("1 not installed", fixture.group("npm").hint)
    }

    @Test
    fun `C and C++ list CMake deps, vcpkg triplets and Bazel externals`() {
        val fixture = Fixture(dir)
        fixture.file("main.cpp")
        fixture.file("cmake-build/CMakeCache.txt")
        fixture.dir("cmake-build/_deps/fmt-src")
        fixture.dir("vcpkg_installed/x64-linux/include")
        fixture.dir("bazel-app/external/rules_cc~")
        fixture.dir("bazel-app/external/_main~ext~zlib")
        // rules_cc~ loses its ~, _main~ext~zlib is listed as zlib, and the folder under bazel-out
        // is not listed.
        fixture.dir("bazel-out/external/ignored")

        // Libraries of kind sdk are filtered out, leaving the four in name order.
        val names = fixture.group("cpp").libraries.filter { it.kind == "library" }.map { it.name }
        assertEquals(listOf("fmt", "rules_cc", "vcpkg (x64-linux)", "zlib"), names)
    }

    @Test
    fun `NuGet lists the restored packages of project assets as compiled`() {
        val fixture = Fixture(dir)
        fixture.file("App/App.csproj")
        // Newtonsoft.Json has a folder at its path under NUGET_PACKAGES; Gone has neither and is
        // counted; Lib, a project, is neither listed nor counted.
        fixture.file(
            "App/obj/project.assets.json",
            """{"libraries": {
                "Newtonsoft.Json/13.0.1": {"type": "package", "path": "newtonsoft.json/13.0.1"},
                "Gone/1.0.0": {"type": "package"},
                "Lib/1.0.0": {"type": "project"}}}""",
        )
        fixture.environment["NUGET_PACKAGES"] = "${fixture.home}/nuget"
        fixture.dir("${fixture.home}/nuget/newtonsoft.json/13.0.1")

        val nuget = fixture.group("nuget")
        assertEquals(listOf("Newtonsoft.Json 13.0.1"), fixture.listed("nuget"))
        assertEquals("compiled", nuget.libraries.single().contents)
        assertEquals("1 not cached locally", nuget.hint)
    }

    @Test
    fun `Composer lists the locked packages installed under vendor`() {
        val fixture = Fixture(dir)
        fixture.file("composer.json", "{}")
        // gone/pkg from packages-dev has no vendor folder and is counted as not installed.
        fixture.file("composer.lock", """{"packages": [{"name": "monolog/monolog", "version": "3.5.0"}], "packages-dev": [{"name": "gone/pkg", "version": "1.0"}]}""")
        fixture.dir("vendor/monolog/monolog/src")

        assertEquals(listOf("monolog/monolog 3.5.0"), fixture.listed("composer"))
        assertEquals("1 not installed", fixture.group("composer").hint)
    }

    @Test
    fun `Bundler lists the vendored gems with the version from their folder names`() {
        val fixture = Fixture(dir)
        fixture.file("Gemfile")
        fixture.dir("vendor/bundle/ruby/3.3.0/gems/rack-3.0.8")
        // rack-test-2.1.0 splits at its last hyphen, so the name keeps its own hyphen.
        fixture.dir("vendor/bundle/ruby/3.3.0/gems/rack-test-2.1.0")

        assertEquals(listOf("rack 3.0.8", "rack-test 2.1.0"), fixture.listed("bundler"))
    }

    @Test
    fun `Dart lists the packages of package_config in the pub cache, not the project itself`() {
        val fixture = Fixture(dir)
        fixture.file("pubspec.yaml")
        fixture.environment["PUB_CACHE"] = "${fixture.home}/pub"
        val http = fixture.dir("${fixture.home}/pub/hosted/pub.dev/http-1.2.0")
        // http's folder name in the pub cache gives 1.2.0; app's relative rootUri is the project
        // itself and is left out.
        fixture.file(
            ".dart_tool/package_config.json",
            """{"packages": [{"name": "http", "rootUri": "${http.toUri()}"}, {"name": "app", "rootUri": "../"}]}""",
        )

        assertEquals(listOf("http 1.2.0"), fixture.listed("pub"))
    }

    @Test
    fun `Mix lists the fetched deps beside mix_exs`() {
        val fixture = Fixture(dir)
        fixture.file("mix.exs")
        fixture.dir("deps/jason")
        // The dot folder is skipped, and a dep folder gives no version, so jason's is null.
        fixture.dir("deps/.hidden")

        assertEquals(listOf("jason null"), fixture.listed("mix"))
    }

    @Test
    fun `SwiftPM names each checkout from its Package_swift, or else from its packageRef`() {
        val fixture = Fixture(dir)
        fixture.file("Package.swift")
        fixture.file(
            ".build/workspace-state.json",
            """{"object": {"dependencies": [
                {"packageRef": {"kind": "remoteSourceControl", "name": "swift-argument-parser"},
                 "subpath": "swift-argument-parser", "state": {"checkoutState": {"version": "1.3.0"}}},
                {"packageRef": {"kind": "remoteSourceControl", "name": "Templated"},
                 "subpath": "templated", "state": {"checkoutState": {"branch": "main"}}}]}}""",
        )
        fixture.file(".build/checkouts/swift-argument-parser/Package.swift", """let package = Package(name: "ArgumentParser", products: [])""")
        // The argument parser's package name is a plain string and is used; templated's is
        // interpolated, so its packageRef name is used, with its branch as version.
        fixture.file(".build/checkouts/templated/Package.swift", "let n = \"X\"\nlet package = Package(name: \"Lib\\(n)\")")

        assertEquals(listOf("ArgumentParser 1.3.0", "Templated main"), fixture.listed("swiftpm"))
    }

    @Test
    fun `Go lists the cached modules of go_mod after the standard library`() {
        val fixture = Fixture(dir)
        // Requires come from both the one-line and the block form, indirect ones included;
        // example.com/absent has no folder in the module cache.
        fixture.file(
            "go.mod",
            """
            module example.com/app

            require github.com/one/single v1.0.0 // indirect

            require (
                github.com/BurntSushi/toml v1.3.2
                golang.org/x/text v0.14.0 // indirect
                example.com/absent v0.1.0
            )
            """.trimIndent(),
        )
        fixture.environment["GOMODCACHE"] = "${fixture.home}/mod"
        fixture.dir("${fixture.home}/mod/github.com/one/single@v1.0.0")
        // The module cache writes each upper-case letter as ! and its lower-case form, so
        // BurntSushi lives under !burnt!sushi.
        fixture.dir("${fixture.home}/mod/github.com/!burnt!sushi/toml@v1.3.2")
        fixture.dir("${fixture.home}/mod/golang.org/x/text@v0.14.0")
        fixture.environment["GOROOT"] = "${fixture.home}/goroot"
        // The first line gives 1.22.1, its go prefix dropped.
        fixture.file("${fixture.home}/goroot/VERSION", "go1.22.1\ntime 2024-03-05")
        fixture.dir("${fixture.home}/goroot/src/fmt")

        // The standard library comes first; the modules follow in name order, not go.mod order.
        assertEquals(
            listOf("Go standard library 1.22.1", "github.com/BurntSushi/toml v1.3.2", "github.com/one/single v1.0.0", "golang.org/x/text v0.14.0"),
            fixture.listed("go"),
        )
        assertEquals("1 not downloaded (go mod download)", fixture.group("go").hint)
    }

    @Test
    fun `Python lists each package of a virtualenv under its own id, with the standard library`() {
        val fixture = Fixture(dir)
        fixture.file("pyproject.toml")
        val site = ".venv/lib/python3.12/site-packages"
        fixture.file("$site/alpha/__init__.py")
        // The first Name header names the package; the later Name: not this is not used.
        fixture.file("$site/alpha-1.0.dist-info/METADATA", "Name: alpha\nVersion: 1.0\n\nName: not this")
        fixture.file("$site/alpha-1.0.dist-info/top_level.txt", "alpha\n")
        fixture.file("$site/beta.py")
        fixture.file("$site/beta-1.0.dist-info/METADATA", "Name: beta\nVersion: 1.0")
        fixture.file("$site/beta-1.0.dist-info/RECORD", "beta.py,sha256=x,1\nbeta-1.0.dist-info/METADATA,,\n")
        // pyvenv.cfg names the interpreter's bin folder; the standard library is found under
        // lib/python3.12 beside it, giving 3.12.
        fixture.file(".venv/pyvenv.cfg", "home = ${fixture.home}/python/bin")
        fixture.file("${fixture.home}/python/lib/python3.12/os.py")

        val python = fixture.group("python").libraries
        assertEquals(listOf("Python standard library 3.12", "alpha 1.0", "beta 1.0"), python.map { "${it.name} ${it.version}" })
        assertEquals("sdk", python.first().kind)
        // Each package has its own id: alpha's top entry comes from top_level.txt, beta's from
        // RECORD, without its dist-info path.
        val tops = python.drop(1).map { library ->
            runBlocking { fixture.manager.listEntries(library.id, "") }.entries.map { it.name }
        }
        assertEquals(listOf(listOf("alpha"), listOf("beta.py")), tops)
    }

    @Test
    fun `a Python project with no environment asks for one`() {
        val fixture = Fixture(dir)
        // The project file in a subfolder is found, but with no .venv, venv or env beside it
        // nothing is listed.
        fixture.file("tool/requirements.txt")

        val python = fixture.group("python")
        assertEquals(emptyList(), python.libraries)
        assertTrue(python.hint!!.startsWith("No environment yet: "))
    }
}
