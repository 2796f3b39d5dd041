/*
 * Orders pairs by their Int first value, ascending; second values are ignored.
 */
package com.altatix.library

private class PairFirstComparator : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int {
        return a.first.compareTo(b.first)
    }
}
