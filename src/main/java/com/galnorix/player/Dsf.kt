/*
 * Validates the fixed 92-byte DSF header, reads an ID3 tag found at the header's metadata pointer,
 * and streams sample data as channel-interleaved DSD bytes. header() has to succeed first, because
 * its Header supplies the rate, channel count, bit order and data offset that Reader uses. Reader
 * maps positions to blocks of 4096 bytes per channel. All file access goes through readFully,
 * whose positional reads never move the descriptor's shared offset.
 */
package com.galnorix.player

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import java.io.FileDescriptor
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** DSF header validation and ID3 tag parsing */
object Dsf {
    data class Header(val rate: Int, val channels: Int, val samples: Long, val lsbFirst: Boolean, val offset: Long) {
        /**
         * header() caps samples at Long.MAX_VALUE / 1000, so this product cannot overflow;
         * 2,822,400 samples at DSD64 give 1000 ms.
         */
        val durationMs get() = samples * 1000 / rate
        /**
         * dsd is 64 for 2,822,400 and 128 for 5,644,800; duration is truncated to whole seconds.
         */
        val probe get() = "codec=dsd\ndsd=${rate / 44100}\nchannels=$channels\nrate=$rate\nduration=${samples / rate}\n"
    }

    data class Tags(val title: String?, val album: String?, val artist: String?, val year: String?)

    /** Per-channel block size of DSF sample data */
    const val BLOCK = 4096

    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun header(pfd: ParcelFileDescriptor): Header {
        val file = ByteArray(92)
        val fd = pfd.fileDescriptor
        readFully(fd, file, 0)
        val buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN)
        // The DSD chunk is 28 bytes at 0 and the fmt chunk is 52 bytes at 28. The data chunk
        // header sits at 80, so samples begin at 92.
        require(tagMatches(file, 0, "DSD ") && buffer.getLong(4) == 28L &&
            tagMatches(file, 28, "fmt ") && buffer.getLong(32) == 52L && tagMatches(file, 80, "data"))
        { "Invalid DSF chunks" }
        require(buffer.getInt(40) == 1 && buffer.getInt(44) == 0) { "Unsupported DSF encoding" }
        val layout = buffer.getInt(48)
        // Indexed by the layout value to give its expected channel count; layout 5 is rejected
        // even though it has an entry.
        val layoutChannels = intArrayOf(0, 1, 2, 3, 4, 4, 5, 6)
        val channels = buffer.getInt(52)
        require(layout in 1..7 && layout != 5 && channels == layoutChannels[layout]) { "Unsupported DSF channel layout" }
        val rate = buffer.getInt(56)
        val bits = buffer.getInt(60)
        val samples = buffer.getLong(64)
        // A bits value of 1 becomes lsbFirst in the returned Header.
        require(rate == 2_822_400 || rate == 5_644_800) { "Only DSD64 and DSD128 are supported" }
        require(bits == 1 || bits == 8) { "Invalid DSF bit order" }
        require(samples > 0 && samples <= Long.MAX_VALUE / 1000 && buffer.getInt(72) == BLOCK)
        { "Invalid DSF geometry" }
        val fileSize = buffer.getLong(12)
        val metadataOffset = buffer.getLong(20)
        val dataSize = buffer.getLong(84)
        // Per-channel bytes are rounded up to whole blocks. With 2,822,400 samples that is 352,800
        // bytes, or 87 blocks of 356,352 bytes, and 712,704 for two channels. The 12 subtracted
        // below is the data chunk's own header.
        val dataBytes = ((samples + 7) / 8 + BLOCK - 1) / BLOCK * BLOCK * channels
        // A negative statSize skips the size comparison, and a nonzero metadata pointer must lie
        // after the data chunk.
        require(fileSize >= 92 && (pfd.statSize < 0 || fileSize == pfd.statSize) && dataSize >= 12 &&
            dataSize <= fileSize - 80 && dataBytes <= dataSize - 12 &&
            (metadataOffset == 0L || metadataOffset >= 80 + dataSize && metadataOffset <= fileSize))
        { "Truncated DSF data" }
        return Header(rate, channels, samples, bits == 1, 92)
    }

    private fun tagMatches(file: ByteArray, offset: Int, tag: String) = tag.indices.all { file[offset + it] == tag[it].code.toByte() }

    fun tags(pfd: ParcelFileDescriptor): Tags? {
        val file = ByteArray(92)
        // Any read failure, including a short file, yields null instead of an exception.
        runCatching { readFully(pfd.fileDescriptor, file, 0) }.getOrElse { return null }
        val metadata = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getLong(20)
        if (metadata <= 0) return null
        val header = ByteArray(10)
        runCatching { readFully(pfd.fileDescriptor, header, metadata) }.getOrElse { return null }
        if (header[0] != 'I'.code.toByte() || header[1] != 'D'.code.toByte() || header[2] != '3'.code.toByte()) return null
        val version = header[3].toInt() and 0xFF
        // The tag body size excludes the 10-byte header, and at most 256 KiB of it is read.
        val size = syncsafe(header, 6, 4)
        if (size <= 0) return null
        val data = ByteArray(minOf(size, 256 * 1024))
        runCatching { readFully(pfd.fileDescriptor, data, metadata + 10) }.getOrElse { return null }
        val values = HashMap<String, String>()
        var offset = 0
        while (offset + 10 <= data.size) {
            val id = String(data, offset, 4, Charsets.ISO_8859_1)
            if (id[0] == '\u0000') break
            // Version 4 frame sizes are syncsafe, while earlier versions use plain big-endian.
            val frameSize = if (version >= 4) syncsafe(data, offset + 4, 4) else bigEndian(data, offset + 4, 4)
            val start = offset + 10
            // Parsing stops at padding, empty frames or frames that overrun the buffer, and a
            // repeated frame ID overwrites the earlier value.
            if (frameSize <= 0 || start + frameSize > data.size) break
            if (id in FIELDS) values[id] = text(data, start, frameSize)
            offset = start + frameSize
        }
        if (values.isEmpty()) return null
        return Tags(
            values["TIT2"]?.blank(),
            values["TALB"]?.blank(),
            values["TPE1"]?.blank(),
            (values["TDRC"] ?: values["TYER"])?.blank(),
        )
    }

    private fun String.blank() = takeUnless(String::isBlank)
    /**
     * Each byte contributes 7 bits, so 00 00 02 01 gives 2*128+1 = 257.
     */
    private fun syncsafe(data: ByteArray, offset: Int, bytes: Int) = (offset until offset + bytes)
        .fold(0) { value, at -> (value shl 7) or (data[at].toInt() and 0x7F) }

    private fun bigEndian(data: ByteArray, offset: Int, bytes: Int) = (offset until offset + bytes)
        .fold(0) { value, at -> (value shl 8) or (data[at].toInt() and 0xFF) }

    private fun text(data: ByteArray, offset: Int, size: Int): String {
        // The first byte selects the encoding; an empty result later becomes null through blank().
        if (size < 2) return ""
        val encoding = data[offset].toInt() and 0xFF
        val bytes = data.copyOfRange(offset + 1, minOf(offset + size, data.size))
        return when (encoding) {
            0 -> String(bytes, Charsets.ISO_8859_1)
            1 -> String(bytes, Charsets.UTF_16)
            2 -> String(bytes, Charsets.UTF_16BE)
            else -> String(bytes, Charsets.UTF_8)
        }.trim('\u0000', ' ')
    }

    @Throws(ErrnoException::class, InterruptedIOException::class)
    private fun readFully(fd: FileDescriptor, data: ByteArray, offset: Long) {
        var done = 0
        while (done < data.size) {
            // A return of 0 at end of file fails the check, which throws IllegalStateException.
            val read = Os.pread(fd, data, done, data.size - done, offset + done)
            check(read > 0) { "Truncated DSF input" }
            done += read
        }
    }

    class Reader(private val fd: FileDescriptor, val header: Header, startMs: Long) {
        /**
         * Holds one block per channel, stored channel after channel as in the file.
         */
        private val bytes = ByteArray(header.channels * BLOCK)
        private var block = -1L
        private val start = startMs.coerceIn(0, header.durationMs)
        /**
         * Converts milliseconds to a per-channel byte position rounded down to 4 bytes. At DSD64,
         * 1500 ms gives 4,233,600 samples, then 132,300 groups of 32, then 529,200 bytes.
         */
        private var position = ((start / 1000 * header.rate + start % 1000 * header.rate / 1000) / 32) * 4
        /**
         * Because position is read at call time, after read() calls this follows the current
         * position.
         */
        val startSample get() = position * 8
        val startPositionMs get() = startSample * 1000 / header.rate
        // Returns the number of interleaved DSD bytes written to output
        @Throws(ErrnoException::class, InterruptedIOException::class)
        fun read(output: ByteArray): Int {
            val remaining = (header.samples + 7) / 8 - position
            if (remaining <= 0) return 0
            // Each frame spans channels*BLOCK file bytes and is reloaded only when position
            // crosses into another one.
            val frame = position / BLOCK
            if (frame != block) {
                readFully(fd, bytes, header.offset + frame * bytes.size)
                block = frame
            }
            val offset = (position % BLOCK).toInt()
            // Bounded by the bytes left, the rest of the cached block and the output capacity per
            // channel.
            val frames = minOf(remaining, minOf((BLOCK - offset).toLong(), (output.size / header.channels).toLong())).toInt()
            require(frames > 0) { "DSF output buffer too small" }
            for (sample in 0 until frames) for (channel in 0 until header.channels) {
                val source = bytes[channel * BLOCK + offset + sample]
                // Output holds one byte per channel per step, and LSB-first bytes are
                // bit-reversed.
                output[sample * header.channels + channel] = if (header.lsbFirst) REVERSED[source.toInt() and 0xFF] else source
            }
            position += frames
            return frames * header.channels
        }
    }

    private val FIELDS = setOf("TIT2", "TALB", "TPE1", "TDRC", "TYER")
    /**
     * Integer.reverse moves the low byte's reversed bits to the top, so 0x01 becomes 0x80.
     */
    private val REVERSED = ByteArray(256) { (Integer.reverse(it) ushr 24).toByte() }
}
