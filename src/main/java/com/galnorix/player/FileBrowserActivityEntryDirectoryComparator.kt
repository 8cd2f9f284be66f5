/*
 * Orders directory entries before files; entries of the same kind tie.
 */
package com.galnorix.player

class FileBrowserActivityEntryDirectoryComparator : Comparator<FileBrowserActivity.Entry> {
    override fun compare(a: FileBrowserActivity.Entry, b: FileBrowserActivity.Entry): Int = b.directory.compareTo(a.directory)
}
