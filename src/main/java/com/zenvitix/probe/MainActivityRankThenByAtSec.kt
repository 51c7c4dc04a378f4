/*
 * Wraps another Hit comparator and breaks its ties by ascending atSec, so earlier hits sort first.
 */
package com.zenvitix.probe

internal class MainActivityRankThenByAtSec(private val comparator: Comparator<MainActivity.Hit>) : Comparator<MainActivity.Hit> {
    override fun compare(a: MainActivity.Hit, b: MainActivity.Hit): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.atSec, b.atSec)
    }
}
