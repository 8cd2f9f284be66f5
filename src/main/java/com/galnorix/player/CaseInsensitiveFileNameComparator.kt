/*
 * Orders files by name without regard to case, by lowercasing both names before comparing them.
 */
package com.galnorix.player

import java.io.File

class CaseInsensitiveFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
