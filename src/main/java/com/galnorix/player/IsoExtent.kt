/*
 * One contiguous byte run in the image: start offset and length.
 */
package com.galnorix.player

data class IsoExtent(val offset: Long, val size: Long)
