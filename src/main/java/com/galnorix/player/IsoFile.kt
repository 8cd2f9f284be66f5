/*
 * One image member: its extents plus metadata, with size, name and extension derived on each
 * access.
 */
package com.galnorix.player

data class IsoFile(
    val path: String,
    val extents: List<IsoExtent>,
    val title: String? = null,
    val album: String? = null,
    val durationMs: Long = 0L,
    val sacdStartFrame: Long = -1L,
    val sacdChannels: Int = 2,
    val sacdSectorSize: Int = 2048
) {
    val size: Long get() = extents.sumOf(IsoExtent::size)
    val name: String get() = path.substringAfterLast('/')
    /**
     * This is empty when the name has no dot.
     */
    val extension: String get() = name.substringAfterLast('.', "").lowercase()
}
