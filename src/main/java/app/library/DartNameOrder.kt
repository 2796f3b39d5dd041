/*
 * Orders found libraries alphabetically by name, ignoring letter case.
 */
package app.library

import com.altatix.library.FoundLibrary

class DartNameOrder : Comparator<FoundLibrary> {
    override fun compare(a: FoundLibrary, b: FoundLibrary): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
