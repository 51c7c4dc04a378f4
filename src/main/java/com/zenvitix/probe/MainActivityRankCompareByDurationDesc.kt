package com.zenvitix.probe

internal class MainActivityRankCompareByDurationDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Arguments are swapped so longer durations sort first. Any element that is not a Hit
        // throws ClassCastException.
        return compareValues((b as MainActivity.Hit).durationMs, (a as MainActivity.Hit).durationMs)
    }
}
