/*
 * Orders SMB entries by their exact names, so the comparison is case-sensitive.
 */
package com.galnorix.player

class RemoteFolderArtworkComparator : Comparator<SmbEntry> {
    override fun compare(a: SmbEntry, b: SmbEntry): Int = compareValues(a.name, b.name)
}
