/*
 * Orders triples by the middle library's sdk flag; false sorts first, so non-SDK libraries come
 * first.
 */
package com.altatix.library

private class TripleSdkComparator : Comparator<Triple<*, FoundLibrary, *>> {
    override fun compare(a: Triple<*, FoundLibrary, *>, b: Triple<*, FoundLibrary, *>): Int {
        return a.second.sdk.compareTo(b.second.sdk)
    }
}
