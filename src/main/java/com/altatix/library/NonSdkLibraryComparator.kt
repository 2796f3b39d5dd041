/*
 * Inverting sdk turns true into false, and false sorts first, so SDK libraries lead.
 */
package com.altatix.library

// Orders SDK libraries first.
private class NonSdkLibraryComparator : Comparator<FoundLibrary> {
    override fun compare(a: FoundLibrary, b: FoundLibrary): Int {
        return (!a.sdk).compareTo(!b.sdk)
    }
}
