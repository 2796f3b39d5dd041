package com.altatix.library

import java.nio.file.Path

/**
 * For named("pom.xml"), "a/pom.xml" matches, while "apom.xml" and "target/pom.xml" do not.
 */
data class LibraryFolder(
    val root: Path,
    val files: List<String>,
    val home: Path,
    val environment: Map<String, String>,
    val jvm: List<JvmLibrary> = emptyList(),
) {
    /**
     * Files named [name], skipping any that lie inside a [SKIPPED] folder.
     */
    fun named(name: String) = files.filter {
        (it == name || it.endsWith("/$name")) && it.split('/').none { part -> part in SKIPPED }
    }

    /**
     * Plain suffix test: unlike named, files inside SKIPPED folders still count.
     */
    fun has(vararg endings: String) = files.any { file -> endings.any { file.endsWith(it) } }

    internal companion object {
        /** Dependency and build output folders skipped by [named]. */
        val SKIPPED = setOf(
            "node_modules", ".build", "target", "build", ".venv", "venv",
            "Pods", "DerivedData", ".gradle", "vendor",
        )
    }
}
