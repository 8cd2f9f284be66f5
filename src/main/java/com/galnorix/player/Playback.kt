/*
 * Turns decoder positions, probe text and bit masks into seek targets and display labels. A seek
 * first converts a sample position between rates, then discards decoded frames in chunks until
 * that target is reached. Track labels reuse the channel and codec names, and Auro names fall back
 * to a layer-by-layer description.
 */
package com.galnorix.player

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import java.util.Locale

/**
 * A positive decoded duration wins; otherwise the source duration is used, with negatives clamped
 * to 0.
 */
fun playbackDurationMs(decodedMs: Long, sourceMs: Long): Long =
    if (decodedMs > 0) decodedMs else sourceMs.coerceAtLeast(0L)

/**
 * Splitting into quotient and remainder keeps samples times outputRate small; e.g. 100000 samples
 * from 44100 to 48000 gives 96000 + 11800*48000/44100 = 108843. Rates below 1 count as 1.
 */
fun playbackSeekFrames(samples: Long, sourceRate: Int, outputRate: Int): Long =
    samples / sourceRate.coerceAtLeast(1) * outputRate +
        samples % sourceRate.coerceAtLeast(1) * outputRate /
        sourceRate.coerceAtLeast(1)

/**
 * Reads at most 8192 frames at a time and returns how many were consumed, which falls short only
 * when a zero read coincides with end of stream; cancellation or a negative read throws
 * IllegalStateException.
 */
fun discardPlaybackFrames(
    frames: Long,
    read: (Int) -> Int,
    ended: () -> Boolean,
    cancelled: () -> Boolean,
): Long {
    var remaining = frames
    while (remaining > 0) {
        check(!cancelled()) { "seek cancelled" }
        val chunk = minOf(remaining, 8192L).toInt()
        val done = read(chunk)
        check(done >= 0) { "decode failed during seek" }
        if (done == 0 && ended()) break
        remaining -= done
    }
    return frames - remaining
}

fun binauralActive(context: Context): Boolean {
    // The stored force flag skips device detection; otherwise any attached headset-type output
    // counts.
    if (context.getSharedPreferences("galnorix", Context.MODE_PRIVATE)
            .getBoolean("force_binaural", false)
    ) return true
    val audio = context.getSystemService(AudioManager::class.java)
    return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        when (it.type) {
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET -> true
            else -> false
        }
    }
}

fun rateLabel(rate: Int): String {
    if (rate <= 0) return "-"
    // Whole kHz print without decimals (48000 gives 48 kHz); other rates get one decimal, with
    // Locale.US giving a dot (44100 gives 44.1 kHz).
    return if (rate % 1000 == 0) {
        "${rate / 1000} kHz"
    } else {
        String.format(Locale.US, "%.1f kHz", rate / 1000.0)
    }
}

fun channelLabel(channels: Int): String = when (channels) {
    1 -> "mono"
    2 -> "stereo"
    5 -> "5.0"
    6 -> "5.1"
    8 -> "7.1"
    10 -> "5.1.4"
    12 -> "7.1.4"
    else -> "${channels}ch"
}

fun audioTrackLabels(probe: String, chosen: Int = -1, atmos: Boolean = false): List<String> {
    val tracks = probe.lineSequence().filter { it.startsWith("audio=") }.toList()
    // A single track offers no choice, so no labels are built.
    if (tracks.size < 2) return emptyList()
    return tracks.mapIndexed { index, line ->
        fun field(name: String) =
            line.substringAfter(" $name=", "").substringBefore(' ').trim()
        // field reads the token after " name=" up to the next space, while title takes the rest of
        // the line; "audio=0 codec=dts lossless=1 channels=6 rate=48000 language=eng" yields "eng
        // · DTS-HD MA 5.1 48 kHz".
        val channels = field("channels").toIntOrNull() ?: 0
        val rate = field("rate").toIntOrNull() ?: 0
        val language = field("language")
        val title = line.substringAfter(" title=", "").trim()
        val codec = field("codec")
        val format = buildString {
            append(when {
                codec == "dts" && field("lossless") == "1" -> "DTS-HD MA"
                codec == "dts" && field("hd") == "1" -> "DTS-HD HRA"
                else -> codecLabel(codec)
            })
            // The chosen track gets Atmos from the caller's flag even if its probe line lacks one.
            if (field("atmos") == "1" || (index == chosen && atmos)) append(" Atmos")
            if (channels > 0) append(' ').append(channelLabel(channels))
            // Integer division, so 44100 shows as 44 kHz, unlike rateLabel.
            if (rate > 0) append(' ').append(rate / 1000).append(" kHz")
        }
        listOfNotNull(
            title.takeIf { it.isNotEmpty() },
            language.takeIf { it.isNotEmpty() && it != "und" },
            format,
        ).joinToString(" · ")
    }
}

private fun codecLabel(codec: String): String =
    when (codec) {
        "aac" -> "AAC"
        "ac3" -> "DD"
        "eac3" -> "DD+"
        "dts" -> "DTS"
        "truehd" -> "TrueHD"
        "flac" -> "FLAC"
        "alac" -> "ALAC"
        "mp3" -> "MP3"
        "opus" -> "OPUS"
        "pcm" -> "PCM"
        else -> codec.uppercase(Locale.ROOT)
    }

/**
 * Any bit of 0x7E00, bits 9 to 14, means height channels and so 3D.
 */
fun auroKind(mask: Int): String =
    if (mask and 0x7E00 == 0) "Auro 2D" else "Auro 3D"

fun auroLayoutName(mask: Int): String = when (mask) {
    0x003F -> "5.1"
    0x01BF -> "7.1"
    0x6633 -> "8.0"
    0x663F -> "9.1"
    0x67BF -> "11.1"
    0x763F -> "10.1"
    0x77BF -> "7.1+4H+T"
    0x7FBF -> "13.1"
    else -> layoutLayers(mask)
}

private fun layoutLayers(mask: Int): String {
    // Largest layout is tested first, so a 7.1 mask is not reported as 5.1.
    val base = when {
        mask and 0x1BF == 0x01BF -> "7.1"
        mask and 0x003F == 0x003F -> "5.1"
        mask and 0x0033 == 0x0033 -> "4.0"
        mask and 0x0007 == 0x0007 -> "2.1"
        mask and 0x0003 == 0x0003 -> "2.0"
        else -> ""
    }
    // Example: 0x023F gives base 5.1 and one height bit, so "5.1+1H".
    // Height bits are 9 to 14 but for bit 12, the top speaker.
    val heights = (mask and 0x6E00).countOneBits()
    val top = mask and 0x1000 != 0
    // With no base, height or top bits, the hex mask is returned, e.g. 0x40 gives "0x40".
    return buildString {
        if (base.isNotEmpty()) append(base)
        if (heights > 0) {
            if (isNotEmpty()) append('+')
            append(heights)
            append("H")
        }
        if (top) {
            if (isNotEmpty()) append('+')
            append("T")
        }
    }.ifEmpty { "0x${mask.toString(16)}" }
}
