package com.galnorix.player

import kotlin.comparisons.compareValues

/** Orders disc images by file name. */
class IsoFileNameComparator : Comparator<IsoFile> {
    override fun compare(a: IsoFile, b: IsoFile) = compareValues(a.name, b.name)
}
