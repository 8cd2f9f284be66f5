/*
 * Keeps the previous volume comparator's order and, only on a tie, compares the volumes'
 * descriptions, resolved through the activity and lowercased.
 */
package com.galnorix.player

import android.os.storage.StorageVolume

class FileBrowserActivityVolumeDescriptionComparator(
	private val previous: Comparator<StorageVolume>,
	private val activity: FileBrowserActivity
) : Comparator<StorageVolume> {
    override fun compare(a: StorageVolume, b: StorageVolume): Int {
        var compare = previous.compare(a, b)
        if (compare == 0) compare = a.getDescription(activity).lowercase().compareTo(b.getDescription(activity).lowercase())
        return compare
    }
}
