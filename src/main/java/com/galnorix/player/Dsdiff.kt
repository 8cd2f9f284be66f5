/*
 * Reads FRM8 container files to find the raw DSD audio and its sample rate, channel count,
 * compression and title and artist tags. header walks a stream chunk by chunk and adds up the
 * bytes it consumes, so the offset it returns is where the DSD chunk's audio data starts. info
 * seeks through a random-access file and also reads DIIN text sub-chunks; any exception it meets
 * becomes null. Both use the PROP sub-chunk walker and the big-endian helpers, and both default to
 * 2,822,400 Hz and 2 channels when PROP gives nothing usable.
 */
package com.galnorix.player

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.text.Charsets

object Dsdiff {

    data class Header(
        val offset: Long,
        val rate: Int,
        val channels: Int,
        val audioBytes: Long,
        val dst: Boolean,
    )

    fun header(stream: InputStream): Header? {
        val head = ByteArray(12)
        /**
         * Each chunk header is a 4-byte ID followed by an 8-byte big-endian size.
         */
        if (!stream.readFully(head, 12)) return null
        if (String(head, 0, 4, Charsets.US_ASCII) != "FRM8") return null
        // 4-byte form type that follows the FRM8 chunk header
        if (!stream.readFully(head, 4)) return null
        /**
         * 12 bytes of FRM8 header plus the 4-byte form type have been read so far.
         */
        var consumed = 16L
        var rate = 0
        var channels = 0
        var dst = false

        while (true) {
            // A stream that ends before any DSD chunk yields null.
            val (id, size) = stream.readChunkHead(head) ?: return null
            consumed += 12
            // When "DSD " is reached, consumed already includes its 12-byte header, so the
            // returned offset is the first audio byte and size is the audio length.
            when (id) {
                "DSD " -> return Header(consumed, rate.takeIf { it > 0 } ?: 2_822_400,
                    channels.takeIf { it > 0 } ?: 2, size, dst)
                "PROP" -> {
                    if (size < 0) return null
                    // At most 4096 bytes of PROP are inspected; the rest is skipped below. For
                    // size 5000, 4096 bytes are read and remain is 904.
                    val propBytes = ByteArray(minOf(size, 4096L).toInt())
                    if (!stream.readFully(propBytes)) return null
                    consumed += propBytes.size
                    val compression = propBytes.indexOf("CMPR".toByteArray())
                    // CMPR is laid out as a 4-byte ID, an 8-byte size and then a 4-byte
                    // compression type at +12. Any type other than "DSD " sets dst.
                    if (compression >= 0 && compression + 16 <= propBytes.size) {
                        dst = String(propBytes, compression + 12, 4, Charsets.US_ASCII) != "DSD "
                    }
                    rate = propBytes.property("FS  ") ?: rate
                    channels = propBytes.property("CHNL") ?: channels
                    // Chunks are padded to an even length. For size 101, all 101 bytes are read
                    // and remain is 0 + 1 pad byte.
                    val remain = size - propBytes.size + (size and 1)
                    if (!stream.skipFully(remain)) return null
                    consumed += remain
                }
                else -> {
                    // Odd sizes get one pad byte, so size 7 skips 8.
                    val skip = size + (size and 1)
                    if (!stream.skipFully(skip)) return null
                    consumed += skip
                }
            }
        }
    }

    data class Info(
        val title: String?,
        val artist: String?,
        val rate: Int,
        val channels: Int,
        val audioBytes: Long,
    )

    fun info(file: File): Info? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val head = ByteArray(12)
            raf.readFully(head)
            if (String(head, 0, 4, Charsets.US_ASCII) != "FRM8") return@runCatching null
            raf.readFully(head, 0, 4)
            var title: String? = null
            var artist: String? = null
            var rate = 0
            var channels = 0
            var audioBytes = 0L
            // A short read of fewer than 12 bytes ends the walk at end of file.
            while (raf.read(head) >= 12) {
                val id = String(head, 0, 4, Charsets.US_ASCII)
                val size = head.u64(4)
                // next is fixed before the body is read, so the seek below lands on the following
                // chunk however much of this one was consumed.
                val next = raf.filePointer + size + (size and 1)
                when (id) {
                    "DIIN" -> {
                        // Checking size against the bytes left in the file keeps toInt and the
                        // allocation within the file's length.
                        if (size < 0 || size > raf.length() - raf.filePointer) return@runCatching null
                        val data = ByteArray(size.toInt())
                        raf.readFully(data)
                        var offset = 0
                        while (offset + 12 <= data.size) {
                            val sub = String(data, offset, 4, Charsets.US_ASCII)
                            val subSize = data.u64(offset + 4).toInt()
                            // A sub-chunk shorter than its 4-byte prefix, or one running past
                            // DIIN, stops the tag scan.
                            if (subSize < 4 || offset + 12 + subSize > data.size) break
                            // Text starts 4 bytes into the body, after a 4-byte field, and
                            // trailing NULs and spaces are trimmed.
                            val text = String(data, offset + 12 + 4, subSize - 4, Charsets.UTF_8)
                                .trim('\u0000', ' ')
                            when (sub) {
                                "DITI", "TITL" -> title = text
                                "DIAR", "ARTI" -> artist = text
                            }
                            offset += 12 + subSize + (subSize and 1)
                        }
                    }
                    "PROP" -> {
                        // A negative size or a truncated file throws here, which runCatching turns
                        // into null.
                        val data = ByteArray(minOf(size, 4096L).toInt())
                        raf.readFully(data)
                        rate = data.property("FS  ") ?: rate
                        channels = data.property("CHNL") ?: channels
                    }
                    "DSD " -> audioBytes = size
                }
                raf.seek(next)
            }
            Info(title, artist, rate.takeIf { it > 0 } ?: 2_822_400,
                channels.takeIf { it > 0 } ?: 2, audioBytes)
        }
    }.getOrNull()

    /**
     * Returns null when info fails, not a pair of nulls.
     */
    fun tags(file: File): Pair<String?, String?>? = info(file)?.let { it.title to it.artist }

    private fun ByteArray.property(id: String): Int? {
        // Starting at 4 skips PROP's own form type before walking its sub-chunks.
        var offset = 4
        while (offset + 12 <= size) {
            val sub = String(this, offset, 4, Charsets.US_ASCII)
            val subSize = u64(offset + 4).toInt()
            val bodyOffset = offset + 12
            // A 64-bit size that turns negative through toInt, or a body overrunning the buffer,
            // ends the search.
            if (subSize < 0 || bodyOffset + subSize > size) break
            if (sub == id && subSize >= if (id == "FS  ") 4 else 2) {
                // FS is a 4-byte big-endian rate. CHNL yields its first 2 bytes, so a body
                // starting 00 02 gives 2 channels.
                return if (id == "FS  ") u32(bodyOffset)
                else ((this[bodyOffset].toInt() and 0xFF) shl 8) or (this[bodyOffset + 1].toInt() and 0xFF)
            }
            offset = bodyOffset + subSize + (subSize and 1)
        }
        return null
    }

    private fun ByteArray.u32(at: Int): Int =
        ((this[at].toInt() and 0xFF) shl 24) or ((this[at + 1].toInt() and 0xFF) shl 16) or
            ((this[at + 2].toInt() and 0xFF) shl 8) or (this[at + 3].toInt() and 0xFF)

    private fun ByteArray.u64(at: Int): Long {
        var result = 0L
        // Big-endian; a size with the top bit set comes out negative, which callers test for.
        for (index in 0 until 8) result = result shl 8 or (this[at + index].toLong() and 0xFF)
        return result
    }

    private fun ByteArray.indexOf(needle: ByteArray): Int {
        // When the needle is longer than the array the range is empty, so the result is -1.
        for (offset in 0..(size - needle.size)) {
            if (needle.indices.all { this[offset + it] == needle[it] }) return offset
        }
        return -1
    }

    private fun InputStream.readChunkHead(buffer: ByteArray): Pair<String, Long>? {
        if (!readFully(buffer, 12)) return null
        return String(buffer, 0, 4, Charsets.US_ASCII) to buffer.u64(4)
    }

    private fun InputStream.readFully(buffer: ByteArray, length: Int = buffer.size): Boolean {
        var filled = 0
        while (filled < length) {
            val read = read(buffer, filled, length - filled)
            // A read that returns 0 or -1 before length bytes arrive counts as failure.
            if (read <= 0) return false
            filled += read
        }
        return true
    }

    private fun InputStream.skipFully(length: Long): Boolean {
        var remaining = length
        while (remaining > 0) {
            val skipped = skip(remaining)
            // A skip that returns 0 is treated as failure, even if data remains in the stream.
            if (skipped <= 0) return false
            remaining -= skipped
        }
        return true
    }
}
