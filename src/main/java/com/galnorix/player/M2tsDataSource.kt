/*
 * Wraps an upstream DataSource. For names ending in .m2ts, it turns the requested logical range
 * into physical file offsets and strips each packet's 4-byte prefix while reading. Open chooses
 * the mode from the URI and resets the per-open state. Read depends on packetRemaining and
 * remaining, so it only works after open. Any other name passes every call straight through.
 */
package com.galnorix.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * Presents a `.m2ts` stream (192-byte packets, each with a 4-byte timecode
 * prefix) as plain 188-byte MPEG-TS by dropping every prefix, mapping logical
 * stream positions to physical file positions. Other sources pass through
 * unchanged.
 */
class M2tsDataSource(private val upstream: DataSource) : DataSource {
    private var m2ts = false
    /**
     * Logical payload bytes left in the opened range, or C.LENGTH_UNSET when the length is
     * unknown.
     */
    private var remaining = -1L
    /**
     * Payload bytes left in the current packet before the next prefix has to be skipped.
     */
    private var packetRemaining = 0
    private val prefix = ByteArray(4)

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        val name = if (dataSpec.uri.authority == IsoFiles.AUTHORITY) {
            dataSpec.uri.getQueryParameter("name")
        } else if (dataSpec.uri.authority == RemoteFiles.AUTHORITY) {
            dataSpec.uri.getQueryParameter("path")
        } else {
            dataSpec.uri.lastPathSegment
        }
        // The match is case-insensitive on the name. URIs with the iso authority carry the name in
        // the "name" query parameter rather than the path, LAN URIs in "path".
        m2ts = name?.endsWith(".m2ts", ignoreCase = true) == true

        if (!m2ts) {
            return upstream.open(dataSpec)
        }

        // Logical 200 lies in packet 1 at offset 12, which gives 1 * 192 + 4 + 12 = 208.
        val physicalPosition = physical(dataSpec.position)
        val physicalLength =
            if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
                dataSpec.length
            } else if (dataSpec.length == 0L) {
                0L
            } else {
                // The end is mapped from the last wanted byte. For position 0 and length 376,
                // physical(375) = 192 + 4 + 187 = 383, so 383 + 1 - 4 = 380 bytes are requested.
                physical(dataSpec.position + dataSpec.length - 1L) + 1L - physicalPosition
            }
        val opened =
            upstream.open(dataSpec.buildUpon().setPosition(physicalPosition).setLength(physicalLength).build())
        // For position 200 this gives 188 - 12 = 176. At a packet start it is 188, because the
        // physical position already points past that packet's prefix.
        packetRemaining = 188 - (dataSpec.position % 188L).toInt()
        remaining =
            if (opened == C.LENGTH_UNSET.toLong()) {
                opened
            } else {
                val end = physicalPosition + opened
                // The length that upstream actually opened is converted back to payload bytes.
                // Starting at 4 with 380 opened, the end is 384, logical(384) = 376, and 376 - 0 =
                // 376.
                logical(end) - dataSpec.position
            }
        return remaining
    }

    private fun physical(logicalPosition: Long): Long =
        (logicalPosition / 188L) * 192L + 4L + logicalPosition % 188L

    private fun logical(physicalPosition: Long): Long {
        val packetSize = 192L
        val payloadSize = 188L
        // A position inside a prefix is clamped to the start of that packet's payload, so physical
        // 194 gives 188 + 0 = 188.
        return physicalPosition / packetSize * payloadSize + (physicalPosition % packetSize - 4L).coerceAtLeast(0L)
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!m2ts) {
            return upstream.read(buffer, offset, length)
        }
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT

        var count = 0
        while (count < length && remaining != 0L) {
            if (packetRemaining == 0) {
                // Skip the 4-byte timecode prefix of the next packet.
                var prefixCount = 0
                // Upstream may return fewer bytes than requested, so this loop keeps reading until
                // all four prefix bytes are consumed.
                while (prefixCount < 4) {
                    val read = upstream.read(prefix, prefixCount, 4 - prefixCount)
                    if (read == C.RESULT_END_OF_INPUT) return if (count == 0) read else count
                    prefixCount += read
                }
                packetRemaining = 188
            }

            // With an unknown length any size is allowed. Otherwise the request is capped at the
            // remaining count, so it never reads past the opened range.
            val requestedByUpstream =
                if (remaining < 0L) Int.MAX_VALUE
                else remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // A single upstream read never crosses a packet boundary, so the prefix check above
            // always sees the next prefix.
            val request = minOf(length - count, packetRemaining, requestedByUpstream)
            val read = upstream.read(buffer, offset + count, request)
            // Bytes already copied are returned first, and the end of input is reported on the
            // next call.
            if (read == C.RESULT_END_OF_INPUT) return if (count == 0) read else count
            if (read == 0) return count
            packetRemaining -= read
            count += read
            // Remaining stays negative when the length is unknown, so the loop never stops on it.
            if (remaining > 0L) remaining -= read
        }
        return count
    }

    override fun getUri(): Uri? = upstream.uri

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    @Throws(IOException::class)
    override fun close() = upstream.close()
}
