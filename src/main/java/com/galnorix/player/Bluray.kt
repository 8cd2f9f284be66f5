package com.galnorix.player

import kotlin.math.abs

/** Disc-structure metadata parsing for Blu-ray ISOs. All reads are bounded and eagerly validated. */
object Bluray {
    /**
     * Playlists outside 58 bytes to this cap are skipped before any bytes are read, so one read
     * never exceeds 4 MiB.
     */
    private const val MAX_PLAYLIST_BYTES = 4 * 1024 * 1024

    /**
     * One entry per play item in files and audioPids, in playlist order; starts holds chapter
     * times in milliseconds from title start, not clip ticks.
     */
    data class Title(
        val playlist: String,
        val files: List<IsoFile>,
        val starts: LongArray,
        val durationMs: Long,
        val audioTracks: Int,
        val losslessTracks: Int,
        val audioPids: List<Set<Int>>
    )

    fun isDisc(files: List<IsoFile>): Boolean = files.any { it.path.equals("BDMV/index.bdmv", true) }

    /**
     * Parses every playlist, keeps only those whose declared audio PIDs appear in their clips,
     * then narrows to titles close to the longest in length and byte size, ranked best first.
     */
    fun titles(files: List<IsoFile>, read: (IsoFile, Long, Int) -> ByteArray): List<Title> {
        if (!isDisc(files)) return emptyList()
        val streamFiles = files.filter { it.path.startsWith("BDMV/STREAM/", true) && it.extension == "m2ts" }
        // Keyed by the upper-cased base name, so "00001.m2ts" matches the five-character clip ID
        // "00001" read from a play item.
        val streams = streamFiles.associateBy { it.name.substringBefore('.').uppercase() }
        val sampled = mutableMapOf<String, Set<Int>>()
        // Memoized per path, so a clip shared by several playlists is sampled once; a failed read
        // gives an empty set, which rejects every title using that clip.
        fun pids(file: IsoFile) = sampled.getOrPut(file.path) {
            runCatching { payloadPids(file, read) }.getOrDefault(emptySet())
        }
        val titles = files
            .filter { it.path.startsWith("BDMV/PLAYLIST/", true) && it.extension == "mpls" }
            .sortedBy { it.path }
            .filter { 58L <= it.size && it.size <= MAX_PLAYLIST_BYTES }
            .mapNotNull { playlist ->
                runCatching { parse(playlist.name, read(playlist, 0L, playlist.size.toInt()), streams) }.getOrNull()
            }.filter { title ->
                title.files.indices.all { number -> title.audioPids[number].any(pids(title.files[number])::contains) }
            }.distinctBy { title ->
                Triple(title.files.map { it.path }, title.durationMs, title.starts.toList())
            }
        val longestMs = titles.maxOfOrNull(Title::durationMs) ?: return emptyList()
        // Example: longest 6,000,000 ms gives a 4,800,000 ms floor, and largestSize is the biggest
        // clip total among titles at or above it.
        val largestSize = titles.filter { it.durationMs >= 4L * longestMs / 5L }
            .maxOf { title -> title.files.sumOf(IsoFile::size) }
        // Example: largestSize of 25 GB requires at least 5 GB of clips.
        fun usable(title: Title) = title.durationMs >= 4L * longestMs / 5L &&
            title.files.sumOf(IsoFile::size) >= largestSize / 5L
        val sorted = titles.filter(::usable).sortedWith(
            compareByDescending<Title> { it.durationMs }
                .thenByDescending { it.starts.size }
                .thenByDescending { it.losslessTracks }
                .thenByDescending { it.audioTracks }
                .thenByDescending { title -> title.files.sumOf(IsoFile::size) }
        )
        // The title holding largestSize passes both usable checks, so sorted is not empty here.
        val best = sorted.firstOrNull() ?: return emptyList()
        // Keeps the best title plus alternates within five seconds of it that have the same
        // chapter count.
        return sorted.filter { title ->
            abs(title.durationMs - best.durationMs) <= 5_000L && title.starts.size == best.starts.size
        }
    }

    /** Collects the PIDs of payload-carrying transport packets sampled at the start, middle and end of a clip. */
    private fun payloadPids(file: IsoFile, read: (IsoFile, Long, Int) -> ByteArray): Set<Int> {
        val pids = mutableSetOf<Int>()
        val sample = minOf(file.size, 256L * 1024L).toInt()
        // Offsets round down to 192-byte boundaries; a 100,000-byte file gives 0, 49,920 and 0,
        // collapsed to two reads.
        val offsets = listOf(0L, file.size / 2, maxOf(file.size - sample, 0L))
            .map { it / 192L * 192L }.distinct()
        for (start in offsets) {
            val bytes = read(file, start, minOf(sample.toLong(), file.size - start).toInt())
            // Each 192-byte unit carries a 4-byte prefix before the 188-byte packet, so the sync
            // byte sits at offset 4.
            var index = 4
            // Only whole 188-byte packets inside the buffer are inspected.
            while (index + 187 < bytes.size) {
                // Requires the 0x47 sync byte, a clear error bit, zero scrambling bits and the
                // payload flag.
                if (bytes[index] == 0x47.toByte() && (bytes[index + 1].toInt() and 0x80) == 0 &&
                    bytes[index + 3].toInt() and 0xC0 == 0 && bytes[index + 3].toInt() and 0x10 != 0
                ) {
                    val adaptation = bytes[index + 3].toInt() and 0x20
                    // With an adaptation field, its length byte plus that many bytes come before
                    // the payload.
                    val payload = index + 4 + if (adaptation != 0) 1 + (bytes[index + 4].toInt() and 0xFF) else 0
                    // An adaptation field filling the packet leaves no payload, so its PID is not
                    // counted.
                    if (payload < index + 188) {
                        pids.add(((bytes[index + 1].toInt() and 0x1F) shl 8) or (bytes[index + 2].toInt() and 0xFF))
                    }
                }
                index += 192
            }
        }
        return pids
    }

    private fun readU8(data: ByteArray, at: Int): Int {
        // Out-of-range reads throw, which titles catches to reject the playlist.
        require(at in data.indices)
        return data[at].toInt() and 0xFF
    }

    private fun readU16(data: ByteArray, at: Int): Int = (readU8(data, at) shl 8) or readU8(data, at + 1)

    private fun readU32(data: ByteArray, at: Int): Long =
        (readU16(data, at).toLong() shl 16) or readU16(data, at + 2).toLong()

    private fun readText(data: ByteArray, at: Int, size: Int): String {
        require(at >= 0 && at + size <= data.size)
        return String(data, at, size, Charsets.US_ASCII)
    }

    private fun parse(name: String, mpls: ByteArray, streams: Map<String, IsoFile>): Title? {
        // Requires the "MPLS" magic and one of three version strings; any other header yields
        // null.
        if (readText(mpls, 0, 4) != "MPLS" || readText(mpls, 4, 4) !in setOf("0100", "0200", "0300")) return null
        if (readU8(mpls, 45) != 1) return null
        // The offset at byte 8 locates the play-item section, which must leave room for its
        // 10-byte header.
        val start = readU32(mpls, 8).toInt().also { require(it >= 58 && it + 10 <= mpls.size) }
        // The section's 4-byte length excludes itself.
        val end = start + 4L + readU32(mpls, start)
        require(end <= mpls.size && end >= start + 10L)
        val count = readU16(mpls, start + 6).also { require(it in 1..999) }
        var at = start + 10
        val durationFiles = mutableListOf<IsoFile>()
        val starts = mutableListOf<Long>()
        val playlistStarts = mutableListOf<Long>()
        val parsedPids = mutableListOf<Set<Int>>()
        var duration = 0L
        // Seeds for minOf; count is at least 1, so both are replaced.
        var audioTracks = Int.MAX_VALUE
        var losslessTracks = Int.MAX_VALUE
        repeat(count) {
            val length = readU16(mpls, at)
            val item = at + 2
            // Each item's 2-byte length excludes itself and must fit inside the section.
            require(length >= 32 && at + 2L + length <= end)
            if (readText(mpls, item + 5, 4) != "M2TS") return null
            val clipId = readText(mpls, item, 5)
            if (readU8(mpls, item + 29) != 0) return null
            // A play item naming a clip absent from BDMV/STREAM rejects the whole playlist.
            val file = streams[clipId] ?: return null
            val clipIn = readU32(mpls, item + 12)
            val clipOut = readU32(mpls, item + 16)
            require(clipOut > clipIn && file.size > 0L)
            var stn = item + 32
            // When this flag bit is set, 2 header bytes plus 10 per extra angle are skipped; three
            // angles skip 22 bytes.
            if (readU16(mpls, item + 9) and 0x0010 != 0) {
                val angles = readU8(mpls, stn)
                require(angles in 1..9)
                stn += 2 + (angles - 1) * 10
            }
            val stnStart = stn
            // The stream table's length excludes its own 2 bytes and must end within the item.
            val stnEnd = stnStart + 2L + readU16(mpls, stnStart)
            require(stnStart + 16 <= stnEnd && stnEnd <= item + length)
            val primary = readU8(mpls, stnStart + 4)
            val secondary = readU8(mpls, stnStart + 5)
            var stream = stnStart + 16
            var tracks = 0
            var lossless = 0
            val pids = mutableSetOf<Int>()
            // Each entry is a length-prefixed stream block followed by a length-prefixed attribute
            // block.
            repeat(primary + secondary) { index ->
                val entryLength = readU8(mpls, stream)
                val attributes = stream + 1 + entryLength
                require(entryLength >= 1 && attributes < stnEnd)
                val infoLength = readU8(mpls, attributes)
                val nextEntry = attributes + 1 + infoLength
                require(infoLength >= 1 && nextEntry <= stnEnd)
                // Only entries after the first primary count whose type byte is 1 are examined.
                if (index >= primary && readU8(mpls, stream + 1) == 1) {
                    val codingType = readU8(mpls, attributes + 1)
                    if (codingType in setOf(0x80, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0xA1, 0xA2)) {
                        tracks++
                        require(entryLength >= 3)
                        // The PID is the 16-bit value right after the type byte, hence entryLength
                        // of at least 3.
                        pids += readU16(mpls, stream + 2)
                    }
                    if (codingType in setOf(0x80, 0x83, 0x86)) lossless++
                }
                stream = nextEntry
            }
            // An item without a counted audio track rejects the playlist.
            if (tracks == 0) return null
            audioTracks = minOf(audioTracks, tracks)
            losslessTracks = minOf(losslessTracks, lossless)
            parsedPids += pids
            // playlistStarts holds cumulative ticks before this item and starts its clipIn, which
            // together map chapter marks.
            playlistStarts += duration
            starts += clipIn
            // Playlist timestamps run on a 45 kHz clock.
            val clipMs = (clipOut - clipIn) / 45L
            duration += clipOut - clipIn
            durationFiles += file.copy(durationMs = clipMs)
            at = (at + 2L + length).toInt()
        }
        // The mark section offset at byte 12 must lie after the play-item section.
        val marksStart = readU32(mpls, 12).toInt().also { require(it >= end && it + 6 <= mpls.size) }
        val marksEnd = marksStart + 4L + readU32(mpls, marksStart)
        val markCount = readU16(mpls, marksStart + 4)
        // Every mark is 14 bytes and all must fit in the section.
        require(marksEnd <= mpls.size && marksStart + 6L + markCount * 14L <= marksEnd)
        val chapters = (0 until markCount).mapNotNull { number ->
            val mark = marksStart + 6 + number * 14
            if (readU8(mpls, mark + 1) != 1) return@mapNotNull null
            val clip = readU16(mpls, mark + 2)
            require(clip in starts.indices)
            val timestamp = readU32(mpls, mark + 4)
            // Example: item at playlist tick 270,000 with clipIn 900,000 and mark 945,000 gives
            // local 45,000, then 315,000 / 45 = 7,000 ms.
            val local = timestamp - starts[clip]
            val clipEnd = if (clip + 1 < playlistStarts.size) playlistStarts[clip + 1] else duration
            // Marks outside their item's span are dropped.
            if (local < 0L || local >= clipEnd - playlistStarts[clip]) null
            else (playlistStarts[clip] + local) / 45L
        }.filter { it > 0L }.distinct().sorted().toLongArray()
        // Chapters at zero are removed, so a title with only an opening mark gets an empty starts
        // array.
        return Title(name, durationFiles, chapters, duration / 45L, audioTracks, losslessTracks, parsedPids)
    }
}
