/*
 * Sorts the primary storage volume ahead of others; non-primary volumes tie.
 */
package com.galnorix.player

import android.os.storage.StorageVolume

class FileBrowserActivityVolumePrimaryComparator : Comparator<StorageVolume> {
    override fun compare(a: StorageVolume, b: StorageVolume): Int = b.isPrimary.compareTo(a.isPrimary)
}
