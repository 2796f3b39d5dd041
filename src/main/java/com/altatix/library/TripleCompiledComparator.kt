package com.altatix.library

// Orders libraries whose contents are not "compiled" first.
private class TripleCompiledComparator : Comparator<Triple<*, FoundLibrary, *>> {
    override fun compare(a: Triple<*, FoundLibrary, *>, b: Triple<*, FoundLibrary, *>): Int {
        // Only the second element is compared, so entries of equal rank tie.
        return compareValues(a.second.contents == FoundLibrary.COMPILED, b.second.contents == FoundLibrary.COMPILED)
    }
}
