package com.altatix.library

// Orders libraries whose contents are not "compiled" first.
private class CompiledLibraryComparator : Comparator<FoundLibrary> {
    override fun compare(a: FoundLibrary, b: FoundLibrary): Int {
        // Only an exact, case-sensitive "compiled" counts. compareValues ranks false before true.
        return compareValues(a.contents == FoundLibrary.COMPILED, b.contents == FoundLibrary.COMPILED)
    }
}
