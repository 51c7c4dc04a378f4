package com.zenvitix.probe

internal class MainActivityRankThenByAtSec<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b);
        if (previousCompare != 0) return previousCompare
        // Ties are broken by atSec ascending, so earlier hits come first.
        return compareValues((a as MainActivity.Hit).atSec, (b as MainActivity.Hit).atSec)
    }
}
