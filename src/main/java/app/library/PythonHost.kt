package app.library

import com.altatix.library.LibraryFolder
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name

/** The Python projects under a folder and the environments made for them. */
object PythonHost {

    /** One folder holding a project file, with the site-packages folders of its environments. */
    data class Project(val dir: Path, val sitePackages: List<Path>)

    /** The file names that mark a Python project. */
    fun projectFileNames(): List<String> =
        listOf("pyproject.toml", "setup.py", "setup.cfg", "requirements.txt", "Pipfile")

    /**
     * Every project under [root], skipping the dependency and build output folders that
     * [LibraryFolder.named] skips, and `.git`.
     */
    fun projectsIn(root: Path): List<Project> {
        val projects = mutableListOf<Project>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (dir != root && (dir.name in LibraryFolder.SKIPPED || dir.name == ".git")) {
                    return FileVisitResult.SKIP_SUBTREE
                }
                if (projectFileNames().any { Files.isRegularFile(dir.resolve(it)) }) {
                    projects += Project(dir, sitePackagesOf(dir))
                }
                return FileVisitResult.CONTINUE
            }

            // An unreadable folder is passed over instead of ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return projects
    }

    /** `<env>/lib/python<version>/site-packages` for the environment folders beside a project file. */
    private fun sitePackagesOf(project: Path): List<Path> =
        listOf(".venv", "venv", "env").map { project.resolve(it).resolve("lib") }
            .filter { Files.isDirectory(it) }
            .flatMap { lib ->
                Files.list(lib).use { stream -> stream.filter { it.name.startsWith("python") }.sorted().toList() }
            }
            .map { it.resolve("site-packages") }
            .filter { Files.isDirectory(it) }
}
