/*
 * Discards whole AC-3, E-AC-3 or TrueHD frames until the accumulated play time reaches positionMs
 * at a frame whose atmos flag is true. Each pass reads an 8-byte prefix, or 12 bytes for a TrueHD
 * major sync. From that prefix it derives the frame size, the sample rate and the sample count,
 * then either returns or skips the rest of the frame. The returned stream replays the prefix
 * already read before the remaining input, and the Long is the elapsed milliseconds at that frame.
 * The TrueHD rate and sample count carry over between frames and change only at a major sync.
 */
package com.galnorix.player

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream

fun seekDolbyBitstream(
    input: InputStream,
    codec: String,
    swapped: Boolean,
    positionMs: Long,
    cancelled: () -> Boolean,
): Pair<InputStream, Long> {
    var elapsedNs = 0L
    var truehdRate = 48_000
    var truehdSamples = 40
    val header = ByteArray(8)
    var payload = header
    // Reads a byte of the current frame prefix, honouring 16-bit word swapping.
    fun byte(index: Int) = payload[if (swapped) index xor 1 else index].toInt() and 255
    val skip = ByteArray(8192)
    while (true) {
        if (cancelled()) throw IllegalStateException("seek cancelled")
        var got = 0
        while (got < header.size) {
            val count = input.read(header, got, header.size - got)
            if (count < 0) {
                if (got != 0) throw IllegalStateException("truncated Dolby header")
                // A clean end of input between frames returns the stream as it is, together with
                // the time reached.
                return input to elapsedNs / 1_000_000L
            }
            got += count
        }
        payload = header
        val atmos: Boolean
        val frameBytes: Int
        val rate: Int
        val samples: Int
        if (byte(0) == 0x0B && byte(1) == 0x77) {
            if (byte(5) shr 3 > 10) {
                val kind = byte(4) shr 6
                val code = if (kind == 3) (byte(4) shr 4) and 3 else kind
                require(code < 3) { "invalid E-AC-3 rate" }
                val base = intArrayOf(48_000, 44_100, 32_000)[code]
                // The 11-bit field plus one, doubled; a field value of 383 gives 768 bytes.
                frameBytes = (((byte(2) and 7) shl 8 or byte(3)) + 1) * 2
                rate = if (kind == 3) base / 2 else base
                val frameBlocks = if (kind == 3) 6 else intArrayOf(1, 2, 3, 6)[(byte(4) shr 4) and 3]
                require((byte(2) shr 6) < 3) { "invalid E-AC-3 stream type" }
                atmos = (byte(2) shr 3) and 7 == 0 && (byte(2) shr 6) != 1
                // When codec is "truehd", these frames add no time.
                samples = if (atmos && codec != "truehd") frameBlocks * 256 else 0
            } else {
                val frame = byte(4) and 63
                require(frame < 38 && (byte(4) shr 6) < 3) { "invalid AC-3 frame" }
                val bitrateCode = frame / 2
                val bitrate = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640)[bitrateCode]
                val sampleRateCode = byte(4) shr 6
                val baseRate = intArrayOf(48_000, 44_100, 32_000)[sampleRateCode]
                // Values above 8 halve the rate once per step, so 9 turns 48,000 into 24,000.
                val rateShift = ((byte(5) shr 3) - 8).coerceAtLeast(0)
                rate = baseRate shr rateShift
                // Frame code 10 gives bitrate 80, so 320 bytes at rate code 0; at rate code 1 it
                // gives 80 * 320 / 147 = 174, doubled to 348, and odd codes add one before
                // doubling.
                frameBytes = when (sampleRateCode) {
                    0 -> bitrate * 4
                    1 -> (bitrate * 320 / 147 + (frame and 1)) * 2
                    else -> bitrate * 6
                }
                atmos = codec != "truehd"
                samples = if (codec != "truehd") 1536 else 0
            }
        } else {
            require(codec == "truehd") { "Dolby sync missing" }
            // The 12-bit field doubled; a value of 100 gives 200 bytes.
            frameBytes = (byte(0) and 15 shl 8 or byte(1)) * 2
            atmos = byte(4) == 0xF8 && byte(5) == 0x72 && byte(6) == 0x6F && byte(7) == 0xBA
            if (atmos) {
                // A TrueHD major sync carries the sample rate in the following bytes.
                val major = ByteArray(12)
                System.arraycopy(header, 0, major, 0, header.size)
                payload = major
                var seen = header.size
                while (seen < major.size) {
                    val n = input.read(major, seen, major.size - seen)
                    check(n > 0) { "truncated TrueHD major sync" }
                    seen += n
                }
                val rateCode = byte(8) shr 4
                require((rateCode and 7) <= 2) { "invalid TrueHD rate" }
                truehdRate = if (rateCode and 8 != 0) 44_100 else 48_000
                // Rate code 9 gives 44,100 shifted once, so 88,200 Hz with 80 samples per frame.
                truehdRate = truehdRate shl (rateCode and 7)
                truehdSamples = 40 shl (rateCode and 7)
            }
            rate = truehdRate
            samples = truehdSamples
        }
        // A frame shorter than the bytes already read would leave a negative skip and misalign the
        // next header read.
        if (frameBytes < payload.size) throw IllegalArgumentException("invalid Dolby frame size")
        // Only frames whose atmos flag is true can be returned, so other frames are skipped even
        // after positionMs is passed.
        if (elapsedNs / 1_000_000L >= positionMs && atmos) {
            return SequenceInputStream(ByteArrayInputStream(payload), input) to elapsedNs / 1_000_000L
        }
        var toSkip = frameBytes - payload.size
        while (toSkip > 0) {
            val n = input.read(skip, 0, minOf(toSkip, skip.size))
            if (n <= 0) throw IllegalStateException("truncated Dolby frame")
            toSkip -= n
        }
        // Integer nanoseconds per frame; 1536 samples at 48000 Hz add 32,000,000. Frames with zero
        // samples add no time.
        elapsedNs += samples * 1_000_000_000L / rate
    }
}
