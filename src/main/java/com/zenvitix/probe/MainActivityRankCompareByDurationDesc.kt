package com.zenvitix.probe

internal class MainActivityRankCompareByDurationDesc : Comparator<MainActivity.Hit> {
    override fun compare(a: MainActivity.Hit, b: MainActivity.Hit): Int {
        // Arguments are swapped so longer durations sort first.
        return compareValues(b.durationMs, a.durationMs)
    }
}
