package com.galnorix.player

import kotlin.comparisons.compareValues

/** Orders pairs by their first value. */
class ImageSecondsPairComparator : Comparator<Pair<Long, Boolean>> {
    override fun compare(a: Pair<Long, Boolean>, b: Pair<Long, Boolean>) =
        compareValues(a.first, b.first)
}
