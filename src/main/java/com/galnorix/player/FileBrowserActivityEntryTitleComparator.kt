/*
 * Keeps the previous comparator's order and, only when it reports a tie, compares titles
 * lowercased so case is ignored.
 */
package com.galnorix.player

class FileBrowserActivityEntryTitleComparator(private val previous: Comparator<FileBrowserActivity.Entry>) : Comparator<FileBrowserActivity.Entry> {
    override fun compare(a: FileBrowserActivity.Entry, b: FileBrowserActivity.Entry): Int {
        var compare = previous.compare(a, b)
        if (compare == 0) compare = a.title.lowercase().compareTo(b.title.lowercase())
        return compare
    }
}
