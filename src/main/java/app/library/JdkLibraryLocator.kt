package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.LibraryStore
import com.altatix.library.Located
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.name

/**
 * Locates installed JDKs whose sources archive (`lib/src.zip`) can be attached as a library.
 */
class JdkLibraryLocator : LibraryLocator {
  override val ecosystem: String = "jdk"
  override val label: String = "JDK"

  override fun locate(folder: LibraryFolder): Located {
    // Only look for JDKs when the folder looks like a JVM project.
    if (!folder.has(".java", ".kt", ".kts", "pom.xml", "build.gradle")) return Located.NONE

    val jdkHomes = findJdkHomes(folder)
    val found = jdkHomes.mapNotNull { home ->
      val sources = home.resolve("lib/src.zip")
      if (Files.isRegularFile(sources)) home to sources else null
    }.map { (home, sources) ->
      FoundLibrary(
        ecosystem,
        jdkName(home),
        readReleaseVersion(home),
        LibraryStore.Archive(sources),
        true,
      )
    }

    // Explains why nothing was attached.
    val hint = when {
      jdkHomes.isEmpty() -> "No JDK was found on this machine."
      found.isEmpty() -> "No installed JDK has its sources (lib/src.zip)."
      else -> null
    }
    return Located(found, hint)
  }

  /**
   * Every JDK home found under the usual install roots, newest major version first,
   * with the JDK named by $JAVA_HOME ahead of them all. Homes that resolve to the
   * same real path are kept only once.
   */
  private fun findJdkHomes(folder: LibraryFolder): List<Path> {
    val gradleHome = folder.environment["GRADLE_USER_HOME"]?.let(Path::of) ?: folder.home.resolve(".gradle")
    val sdkmanHome = folder.environment["SDKMAN_DIR"]?.let(Path::of) ?: folder.home.resolve(".sdkman")
    val fromRoots = listOf(
      Path.of("/Library/Java/JavaVirtualMachines"),
      folder.home.resolve("Library/Java/JavaVirtualMachines"),
      gradleHome.resolve("jdks"),
      sdkmanHome.resolve("candidates/java"),
      Path.of("/usr/lib/jvm"),
    ).flatMap(::listJdkDirs).mapNotNull(::resolveJdkHome)

    val fromJavaHome = folder.environment["JAVA_HOME"]?.takeIf(String::isNotBlank)?.let(Path::of)?.let(::resolveJdkHome)

    // Newest major version first; ties are broken by directory name.
    val ordered = fromRoots.sortedWith(TieBreakComparator(compareBy<Path> { parseMajor(readReleaseVersion(it)) }.reversed()))
    // $JAVA_HOME comes first so that distinctBy keeps it over the same JDK found under a root. A
    // path whose real path cannot be resolved is compared as given.
    return (listOfNotNull(fromJavaHome) + ordered).distinctBy { runCatching { it.toRealPath() }.getOrDefault(it) }
  }

  /** The JDK root itself: a macOS bundle's `Contents/Home`, or the directory itself. */
  private fun resolveJdkHome(dir: Path): Path? = listOf(
    dir.resolve("Contents/Home"), // macOS .jdk bundle
    dir,
  ).firstOrNull {
    // The bundle path is tried first, so a macOS bundle yields Contents/Home rather than the
    // bundle directory.
    Files.isRegularFile(it.resolve("bin/java")) || Files.isRegularFile(it.resolve("release"))
  }

  private fun listJdkDirs(root: Path): List<Path> {
    if (!Files.isDirectory(root)) return emptyList()
    // An unreadable root yields no JDKs instead of failing the whole search.
    return runCatching {
      Files.list(root).use { stream ->
        stream.filter { dir ->
          Files.isDirectory(dir) && !dir.name.startsWith(".") && dir.name != "current"
        }.toList()
      }
    }.getOrDefault(emptyList())
  }

  /** The JDK's directory name, skipping a macOS `Contents/Home` and dropping a `.jdk` suffix. */
  private fun jdkName(home: Path): String {
    // A macOS bundle `x.jdk/Contents/Home` is named after `x.jdk`, two levels up.
    val dir = if (home.name == "Home" && home.parent?.name == "Contents") home.parent.parent else home
    return dir.name.removeSuffix(".jdk")
  }

  /** Reads `JAVA_VERSION` from the JDK's `release` file, e.g. "17.0.13" or "1.8.0_402". */
  private fun readReleaseVersion(home: Path): String? = runCatching {
    val properties = Properties()
    Files.newBufferedReader(home.resolve("release")).use(properties::load)
    // Properties keeps any quotes around a value, so they are trimmed here.
    properties.getProperty("JAVA_VERSION")?.trim('"')
  }.getOrNull()

  /**
   * The JDK's major version — "17.0.13" → 17, "1.8.0_402" → 8; 0 when it cannot be read.
   */
  private fun parseMajor(version: String?): Int {
    // A null or unreadable version yields 0, so such JDKs sort after all others.
    val parts = version?.split('.', '_', '-', '+') ?: emptyList()
    val first = parts.firstOrNull()?.toIntOrNull() ?: return 0
    // In the old "1.x" scheme the second part is the major: "1.8.0_402" → 8. A missing or
    // non-numeric part gives 0.
    return if (first == 1) parts.getOrNull(1)?.toIntOrNull() ?: 0 else first
  }
}
