/*
 * Orders files by their exact names, so uppercase and lowercase letters sort separately.
 */
package com.galnorix.player

import java.io.File

class FolderArtworkComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
