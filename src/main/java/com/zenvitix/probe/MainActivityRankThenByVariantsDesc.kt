package com.zenvitix.probe

internal class MainActivityRankThenByVariantsDesc<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b);
        if (previousCompare != 0) return previousCompare
        // Ties are broken by variants descending, so hits with more variants rank higher.
        return compareValues((b as MainActivity.Hit).variants, (a as MainActivity.Hit).variants)
    }
}
