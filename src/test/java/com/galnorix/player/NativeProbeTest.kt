/*
 * Writes minimal WAV and FLAC files into a temporary folder and checks what TagProbe.describe and
 * AudioTrackProbe.sniff report for them. Each fixture is built byte by byte so its channels, rate
 * and length are known exactly, and the tests compare those numbers with the tag labels, info
 * strings and sniffed fields.
 */
package com.galnorix.player

import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The native probes read WAV and FLAC headers; TagProbe and AudioTrackProbe turn them into tags and routes. */
@RunWith(RobolectricTestRunner::class)
class NativeProbeTest {
    @get:Rule val folder = TemporaryFolder()

    // 2 s of 16-bit stereo at 8 kHz, silence.
    private fun wav(): File {
        // Data bytes: 8000 frames/s × 2 bytes × 2 channels × 2 s = 64000; the RIFF size 36 + data
        // counts everything after the first 8 bytes.
        val data = 8000 * 2 * 2 * 2
        val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(2).putInt(8000).putInt(8000 * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(data)
        return folder.newFile("a.wav").apply { writeBytes(bytes.array()) }
    }

    // Only the header is probed: fLaC and a last STREAMINFO block, 6 channels, 96 kHz, 24 bits,
    // 125 s of samples.
    private fun flac(): File {
        // After the block header (top bit for the last block, length 34), block sizes 4096/4096
        // and six zero frame-size bytes, one long packs rate 96000 (20 bits), channels−1 = 5,
        // bits−1 = 23 and 96000 × 125 = 12,000,000 samples; the 16 trailing bytes stay zero.
        val bytes = ByteBuffer.allocate(4 + 4 + 34).put("fLaC".toByteArray()).putInt(0x80 shl 24 or 34)
            .putShort(4096).putShort(4096).put(ByteArray(6))
            .putLong(96000L shl 44 or (5L shl 41) or (23L shl 36) or 96000L * 125)
        return folder.newFile("b.flac").apply { writeBytes(bytes.array()) }
    }

    @Test
    fun browserTagsComeFromTheHeaders() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(listOf("PCM") to listOf("2ch", "8 kHz", "0:02"),
            TagProbe.describe(app, wav()).let { tags -> tags.labels.map { it.first } to tags.info })
        // Six channels are shown as 5.1, and 12,000,000 / 96000 = 125 s as 2:05.
        assertEquals(listOf("5.1", "96 kHz", "2:05"), TagProbe.describe(app, flac()).info)
    }

    @Test
    fun sniffClassifiesLosslessSources() {
        fun sniff(file: File) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            .use { AudioTrackProbe.sniff(it, file.name) }.let { listOf(it.codec, it.container, it.channels, it.rate) }
        assertEquals(listOf("pcm", "wav", 2, 8000), sniff(wav()))
        assertEquals(listOf("flac", "flac", 6, 96000), sniff(flac()))
    }
}
