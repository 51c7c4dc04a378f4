/*
 * Wraps another Hit comparator and breaks its ties by variants descending, because b and a are
 * swapped.
 */
package com.zenvitix.probe

internal class MainActivityRankThenByVariantsDesc(private val comparator: Comparator<MainActivity.Hit>) : Comparator<MainActivity.Hit> {
    override fun compare(a: MainActivity.Hit, b: MainActivity.Hit): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(b.variants, a.variants)
    }
}
