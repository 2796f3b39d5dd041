package app.library

import com.altatix.library.FoundLibrary
import com.altatix.library.LibraryFolder
import com.altatix.library.Located
import java.nio.file.Path

/**
 * Locates libraries on disk for one ecosystem.
 */
interface LibraryLocator {
    /** Name of the ecosystem this locator handles. */
    val ecosystem: String

    /** Display label of this locator. */
    val label: String

    /**
     * Locates this ecosystem's libraries in [folder].
     */
    fun locate(folder: LibraryFolder): Located

    /**
     * Optional path listing for [folder]; `null` unless an implementation provides one.
     */
    fun listPaths(folder: LibraryFolder): List<Path>? = null

    /**
     * The first library found by [locate] named [name] and, when [version] is given, having that
     * version; null if there is none.
     */
    fun findLibrary(folder: LibraryFolder, name: String, version: String?): FoundLibrary? =
        locate(folder).libraries.firstOrNull { it.name == name && (version == null || it.version == version) }
}
