/*
 * Sorts with the wrapped comparator and falls back to the lowercased library name only when that
 * comparator reports a tie.
 */
package com.altatix.library

/**
 * Adds a stable case-insensitive name tie-breaker.
 */
class FoundLibraryNameComparator<T>(private val primary: Comparator<T>) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = primary.compare(a as T, b as T).let {
        when {
            // On a tie, both items must be FoundLibrary.
            it != 0 -> it
            else -> compareValues((a as FoundLibrary).name.lowercase(), (b as FoundLibrary).name.lowercase())
        }
    }
}
