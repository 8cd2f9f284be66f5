/*
 * Finds audio presentation timestamps (PTS) in MPEG transport streams of 188-byte packets, or
 * 192-byte packets with a 4-byte prefix, and uses them to seek by time and to estimate duration.
 * seekTimestamps reads up to one window of about 1 MiB at a file offset and returns each audio PTS
 * with its packet's file offset, using transportStreamPts to parse each packet. The channel seek
 * bisects over those windows and then scans forward, the streaming seek reads packet by packet,
 * and transportStreamDuration compares the first and last windows. All times count from the first
 * audio PTS on the 33-bit 90 kHz clock.
 */
package com.galnorix.player

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** A stream positioned at a seek target, and the time in milliseconds it landed on. */
data class TransportStreamSeek(val stream: InputStream, val positionMs: Long)

/**
 * Reads with positional channel reads, so the channel's own position is left unchanged; start must
 * be packet-aligned and no greater than size, and a start equal to size yields an empty list.
 */
private fun seekTimestamps(
    cancelled: () -> Boolean,
    window: Int,
    size: Long,
    channel: FileChannel,
    packetSize: Int,
    audioPid: Int,
    start: Long
): List<Pair<Long, Long>> {
    if (cancelled()) throw IllegalStateException("seek cancelled")
    val scratch = ByteArray(minOf(window.toLong(), size - start).toInt())
    val buffer = ByteBuffer.wrap(scratch)
    while (buffer.hasRemaining()) {
        if (cancelled()) throw IllegalStateException("seek cancelled")
        // Stops on end of file or a zero-length read; a trailing partial packet is never parsed.
        val read = channel.read(buffer, start + buffer.position())
        if (read <= 0) break
    }
    val found = ArrayList<Pair<Long, Long>>()
    var offset = 0
    while (offset <= buffer.position() - packetSize) {
        transportStreamPts(scratch, packetSize, audioPid, offset)?.let {
            found.add(start + offset to it)
        }
        offset += packetSize
    }
    return found
}

// Milliseconds from the first timestamp to pts on the 33-bit 90 kHz clock.
private fun seekElapsedMs(first: Pair<Long, Long>, pts: Long): Long =
    ((((pts - first.second + (1L shl 32)) and 0x1FFFFFFFF) - (1L shl 32)) / 90).coerceAtLeast(0L)

/**
 * Leaves the channel at the first packet whose time reaches positionMs and returns that time, or
 * falls back to the last timestamp found.
 */
@Throws(IOException::class)
fun seekTransportStream(
    channel: FileChannel,
    packetSize: Int,
    audioPid: Int,
    positionMs: Long,
    cancelled: () -> Boolean
): Long {
    require(packetSize == 188 || packetSize == 192)
    if (positionMs <= 0L) {
        channel.position(0L)
        return 0L
    }
    // For 188-byte packets this gives 5577 × 188 = 1,048,476 bytes; for 192-byte packets, 5461 ×
    // 192 = 1,048,512.
    val window = 1_048_576 / packetSize * packetSize
    val size = channel.size() / packetSize * packetSize
    val first = seekTimestamps(cancelled, window, size, channel, packetSize, audioPid, 0L)
        .firstOrNull() ?: throw IllegalStateException("TS audio timestamps missing")
    // Bisect on audio time relative to the first timestamp until the range fits one window.
    var lower = first.first
    var upper = size
    // The lower bound always sits on a packet earlier than the target, or on the first one. A
    // window with no audio PTS pulls the upper bound down as if it lay past the target.
    while (upper - lower > window) {
        // Midpoint rounded down to a packet boundary: with lower 0, upper 10,000,000 and 188-byte
        // packets, 5,000,000 becomes 4,999,860.
        val target = lower + (upper - lower) / 2 / packetSize * packetSize
        val candidate = seekTimestamps(cancelled, window, size, channel, packetSize, audioPid, target)
            .firstOrNull()
        if (candidate != null && seekElapsedMs(first, candidate.second) < positionMs) {
            lower = candidate.first
        } else {
            upper = target
        }
    }
    // A linear scan from lower, one adjacent window at a time, picks the first packet whose
    // elapsed time reaches the target.
    var fileOffset = lower
    // Last timestamp seen, used when the target lies past the end.
    var lastSeen = first
    while (fileOffset < size) {
        for (candidate in seekTimestamps(cancelled, window, size, channel, packetSize, audioPid, fileOffset)) {
            lastSeen = candidate
            if (seekElapsedMs(first, candidate.second) < positionMs) continue
            channel.position(candidate.first)
            return seekElapsedMs(first, candidate.second)
        }
        fileOffset += window.toLong()
    }
    channel.position(lastSeen.first)
    return seekElapsedMs(first, lastSeen.second)
}

// Streaming variant: reads packets until the target time, then replays the matching
// packet ahead of the rest of the input.
@Throws(IOException::class)
fun seekTransportStream(
    input: InputStream,
    packetSize: Int,
    audioPid: Int,
    positionMs: Long,
    cancelled: () -> Boolean
): TransportStreamSeek {
    require(packetSize == 188 || packetSize == 192)
    // A non-positive target returns the untouched input at time 0.
    if (positionMs <= 0L) return TransportStreamSeek(input, 0L)
    val packet = ByteArray(packetSize)
    var first: Long? = null
    var elapsed = 0L
    while (!cancelled()) {
        var length = 0
        while (length < packetSize) {
            val read = input.read(packet, length, packetSize - length)
            // At end of input the exhausted stream is returned with the last elapsed time, unless
            // no audio PTS was ever seen.
            if (read < 0) {
                return if (first != null) TransportStreamSeek(input, elapsed)
                else throw IllegalStateException("TS audio timestamps missing")
            }
            length += read
        }
        // Packets without an audio PTS are read and discarded.
        val pts = transportStreamPts(packet, packetSize, audioPid) ?: continue
        if (first == null) first = pts
        // This gives a signed 33-bit difference. With first 8,589,934,000 and pts 500, delta is
        // 4,294,968,388 and raw is 1,092 ticks, which is 12 ms.
        val delta = (pts - first + (1L shl 32)) and 0x1FFFFFFFF
        val raw = delta - (1L shl 32)
        elapsed = (raw / 90).coerceAtLeast(0L)
        if (elapsed >= positionMs) {
            // The packet that reached the target is replayed ahead of the rest of the input.
            return TransportStreamSeek(SequenceInputStream(ByteArrayInputStream(packet), input), elapsed)
        }
    }
    throw IllegalStateException("seek cancelled")
}

/**
 * offset is where the packet starts in the buffer. The result is the 33-bit PTS, or null when the
 * packet carries none.
 */
private fun transportStreamPts(packet: ByteArray, packetSize: Int, audioPid: Int, offset: Int = 0): Long? {
    // Packets longer than 188 bytes carry a prefix ahead of the sync byte.
    val packetStart = offset + packetSize - 188
    fun packetByte(index: Int): Int = packet[packetStart + index].toInt() and 0xff
    // A missing sync byte throws rather than resynchronising.
    if (packetByte(0) != 0x47) throw IllegalStateException("TS sync missing")
    val pid = ((packetByte(1) and 0x1f) shl 8) or packetByte(2)
    // Requires the 13-bit PID to match, payload_unit_start (0x40) to be set and a payload to be
    // present (0x10).
    if (pid != audioPid || ((packetByte(1) and 0x40) == 0) || ((packetByte(3) and 0x10) == 0)) {
        // Only payload-start packets of the audio PID carry a PES header.
        return null
    }
    // This shadows the parameter and counts from the sync byte.
    var offset = 4
    // With an adaptation field (0x20), its length byte plus that many bytes are skipped.
    if ((packetByte(3) and 0x20) != 0) offset += packetByte(4) + 1
    // 9 PES header bytes plus 5 PTS bytes must fit in the 188-byte packet.
    if (offset + 14 > 188) return null
    // Checks the PES start code 00 00 01, the PTS flag and a header data length of at least 5.
    if (packetByte(offset) != 0 || packetByte(offset + 1) != 0 || packetByte(offset + 2) != 1 ||
        (packetByte(offset + 7) and 0x80) == 0 || packetByte(offset + 8) < 5) return null
    offset += 9
    // Joins the 33 PTS bits and skips the marker bits.
    return ((packetByte(offset).toLong() and 0x0e) shl 29) or
        (packetByte(offset + 1).toLong() shl 22) or
        ((packetByte(offset + 2).toLong() and 0xfe) shl 14) or
        (packetByte(offset + 3).toLong() shl 7) or
        (packetByte(offset + 4).toLong() shr 1)
}

// Duration in milliseconds from the first audio timestamp to the last one near the end
// of the file, plus the final interval between timestamps (capped at one second).
// Leaves the channel at position 0.
@Throws(IOException::class)
fun transportStreamDuration(channel: FileChannel, packetSize: Int, audioPid: Int): Long {
    require(packetSize == 188 || packetSize == 192)
    val window = 1_048_576 / packetSize * packetSize
    try {
        // Uses channel.read, which advances the position, hence the reset in finally.
        fun timestamps(offset: Long): List<Long> {
            channel.position(offset)
            val scratch = ByteArray(minOf(window.toLong(), channel.size() - offset).toInt())
            val buffer = ByteBuffer.wrap(scratch)
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {}
            val found = ArrayList<Long>()
            var packetOffset = 0
            while (packetOffset <= buffer.position() - packetSize) {
                transportStreamPts(scratch, packetSize, audioPid, packetOffset)?.let { found += it }
                packetOffset += packetSize
            }
            return found
        }
        val first = timestamps(0L).firstOrNull() ?: return 0L
        // For files smaller than one window this is 0, so the first and last windows are the same.
        val lastStart = (channel.size() - window).coerceAtLeast(0L) / packetSize * packetSize
        val last = timestamps(lastStart).takeLast(2)
        if (last.isEmpty()) return 0L
        val modulus = 1L shl 33
        // Example: last two values 900,000 and 902,160 give 2,160 ticks. Gaps are capped at
        // 90,000, which is one second.
        val finalSpan = if (last.size == 2) ((last[1] - last[0]) and (modulus - 1)).coerceAtMost(90_000L) else 0L
        // The unsigned modular difference is used: with first 0, last 902,160 and span 2,160, the
        // result is 904,320 / 90 = 10,048 ms.
        val raw = ((last.last() - first) and (modulus - 1)) + finalSpan
        return raw / 90
    } finally {
        channel.position(0L)
    }
}
