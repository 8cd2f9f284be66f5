package com.galnorix.player

import android.content.Context
import android.net.Uri
import java.io.File

// Reads DVD-Audio track start times from the title set's ATS_xx_0.IFO and maps
// them onto the AOB's own timeline. That timeline's zero is the first audio PES
// presentation timestamp found in the AOB.
object DvdAudio {
    private const val TICKS = 90_000L
    private const val SLACK = 10_000L            // ~111ms
    private const val MAX_GAP = 10 * TICKS       // tolerate ~10s between consecutive entries
    private const val MAX_LENGTH = 4 * 3600 * TICKS

    // Track start times (ms) and the total presentation duration (ms).
    data class Index(val starts: LongArray, val durationMs: Long)

    // Track start times and total duration for an AOB. The index is empty when
    // the title table or the AOB's timestamps can't be read.
    fun index(context: Context, image: Uri, files: List<IsoFile>, aob: IsoFile): Index =
        index(files, aob) { f, pos, len -> IsoImage.read(context, image, f, pos, len) }

    fun chapters(context: Context, image: Uri, files: List<IsoFile>, aob: IsoFile): LongArray =
        index(context, image, files, aob).starts

    // The first audio PES timestamp of an AOB, in ms — the zero of that file's
    // own presentation timeline.
    fun startMs(context: Context, image: Uri, aob: IsoFile): Long =
        firstTimestamp(IsoImage.read(context, image, aob, 0, 65536)) * 1000 / TICKS

    // Same as the Uri variant, reading from an image file.
    fun chapters(image: File, files: List<IsoFile>, aob: IsoFile): LongArray =
        index(files, aob) { f, pos, len -> IsoImage.read(image, f, pos, len) }.starts

    /**
     * Start times are made relative to the AOB's first PES timestamp. For example, with base
     * 90_000 and an entry at 900_000, the start is (900_000 - 90_000) * 1000 / 90_000 = 9000 ms.
     */
    private fun index(files: List<IsoFile>, aob: IsoFile, read: (IsoFile, Long, Int) -> ByteArray): Index {
        val empty = Index(LongArray(0), 0L)
        val group = aob.name.substringBeforeLast('_', "")      // ATS_01_2.AOB -> ATS_01
        if (group.isEmpty()) return empty
        val ifo = files.firstOrNull {
            it.extension == "ifo" && it.name.equals("${group}_0.IFO", ignoreCase = true)
        } ?: return empty
        // Only the IFO's second 2048-byte sector is read and scanned for the track table.
        val sector = read(ifo, 2048, 2048)
        if (sector.size < 2048) return empty
        val tracks = tracks(sector)
        if (tracks.isEmpty()) return empty
        val base = firstTimestamp(read(aob, 0, 65536))
        // firstTimestamp returns 0 when no timestamp is found, so this also rejects AOBs with no
        // audio pack.
        if (base <= 0) return empty
        val starts = tracks.filter { it.first >= base - SLACK }
            .map { (it.first - base) * 1000 / TICKS }
            .filter { it > 0 }                                 // drop the implicit start
            .toLongArray()
        val last = tracks.last()
        // Runs from base to the end of the last entry (its start plus its length), clamped to 0 if
        // that end falls before base.
        val span = ((last.first + last.second - base) * 1000 / TICKS).coerceAtLeast(0)
        return Index(starts, span)
    }

    // Scans the IFO sector for a table of 20-byte entries numbered 1, 2, 3…
    // whose starts follow on from the previous entry's end. The first offset
    // yielding at least two entries wins; otherwise the longest chain found.
    private fun tracks(sector: ByteArray): List<Pair<Long, Long>> {
        var best = emptyList<Pair<Long, Long>>()
        // Candidate table offsets are 0x20 to 0x1FC, on 4-byte boundaries.
        for (base in 0x20 until 0x200 step 4) {
            val chain = ArrayList<Pair<Long, Long>>()
            var nextSeek = -1L
            var at = base
            // A chain holds at most 64 entries and never reads past the sector.
            while (at + 20 <= sector.size && chain.size < 64) {
                val cell = sector[at + 4].toInt() and 0xFF
                val seek = u32(sector, at + 6)
                val len = u32(sector, at + 10)
                // Byte 4 must equal the entry's 1-based position. The start is at +6 and the
                // length at +10, both big-endian; a zero or over-long length ends the chain.
                if (cell != chain.size + 1 || len <= 0 || len > MAX_LENGTH || seek <= 0) break
                // A start may overlap the previous end by up to SLACK or follow it after a gap of
                // up to MAX_GAP.
                if (nextSeek >= 0 && (seek < nextSeek - SLACK || seek > nextSeek + MAX_GAP)) break
                chain.add(seek to len)
                nextSeek = seek + len
                at += 20
            }
            if (chain.size > best.size) best = chain
            // The first offset with two or more entries is returned even if a later offset would
            // chain longer.
            if (best.size >= 2) return best
        }
        return best
    }

    // First presentation timestamp (90kHz ticks) of a private-stream-1 PES
    // packet in the given pack data, or 0 if there is none.
    private fun firstTimestamp(head: ByteArray): Long {
        var pack = 0
        // A trailing pack shorter than 2048 bytes is ignored.
        while (pack + 2048 <= head.size) {
            // Pack start code 00 00 01 BA. 0xBA is compared as a signed byte.
            if (head[pack].toInt() == 0 && head[pack + 1].toInt() == 0 && head[pack + 2].toInt() == 1 &&
                head[pack + 3].toInt() == 0xBA.toByte().toInt()) {
                // The pack header is 14 bytes plus stuffing bytes, whose count is in the low 3
                // bits of byte 13.
                var at = pack + 14 + (head[pack + 13].toInt() and 7)
                val end = pack + 2048
                while (at + 14 <= end && head[at].toInt() == 0 && head[at + 1].toInt() == 0 && head[at + 2].toInt() == 1) {
                    val len = u16(head, at + 4)
                    if (len == 0) break
                    if ((head[at + 3].toInt() and 0xFF) == 0xBD && ((head[at + 7].toInt() shr 6) and 3) >= 2) {
                        return ts(head, at + 9)
                    }
                    // Moves past the 6-byte PES prefix and its stated length, but never beyond
                    // this pack.
                    at = minOf(end, at + 6 + len)
                }
            }
            pack += 2048
        }
        return 0
    }

    /**
     * Rebuilds the 33-bit PTS from 5 bytes, dropping the marker bits: 3 + 15 + 15 bits.
     */
    private fun ts(data: ByteArray, at: Int): Long =
        (((data[at].toLong() and 0x0E) shl 29) or ((data[at + 1].toLong() and 0xFF) shl 22) or
         ((data[at + 2].toLong() and 0xFE) shl 14) or ((data[at + 3].toLong() and 0xFF) shl 7) or ((data[at + 4].toLong() and 0xFE) shr 1))
    private fun u16(data: ByteArray, at: Int) = ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)
    private fun u32(data: ByteArray, at: Int) = ((data[at].toLong() and 0xFF) shl 24) or ((data[at + 1].toLong() and 0xFF) shl 16) or
            ((data[at + 2].toLong() and 0xFF) shl 8) or (data[at + 3].toLong() and 0xFF)
}
