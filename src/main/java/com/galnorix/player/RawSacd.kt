/*
 * Parses an SACD disc image through a FileChannel into album, artist and per-track IsoFile
 * entries. It looks for the "SACDMTOC" tag at sector 510, first as 2048-byte sectors and then as
 * 2064-byte raw sectors. It then follows up to two area TOC pointers and reads each area's track
 * tables. The private read helper always returns 2048-byte user data, so table offsets ignore
 * sector size, while track extents are scaled by it. Any failed require or read is caught by
 * runCatching and yields null, as does an image with no tracks.
 */
package com.galnorix.player

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset

object RawSacd {
    data class Info(
        val album: String,
        val artist: String,
        val tracks: Int,
        val titles: List<String>,
        val files: List<IsoFile>,
    )

    fun read(handle: FileChannel): Info? = runCatching {
        var sector = 2048
        var master = read(sector, handle, 510, 1)
        if (master.at(0, "SACDMTOC").not()) {
            sector = 2064
            master = read(sector, handle, 510, 1)
            if (master.at(0, "SACDMTOC").not()) return null
        }
        val text = read(sector, handle, 511, 1)
        val charset = charset(master[138].toInt() and 7)
        /**
         * string returns "" for a zero or out-of-range pointer, so a missing text entry gives an
         * empty album or artist.
         */
        val album = if (text.at(0, "SACDText")) text.string(u16(text, 16), charset) else ""
        val artist = if (text.at(0, "SACDText")) text.string(u16(text, 18), charset) else ""
        val files = mutableListOf<IsoFile>()
        /**
         * Both pointers are followed. A zero pointer or an untagged sector is skipped, so an image
         * holding two areas yields each track once per area directory.
         */
        for (tocPointer in intArrayOf(64, 72)) {
            val lsn = u32(master, tocPointer)
            if (lsn == 0L) continue
            val toc = read(sector, handle, lsn, 1)
            if (!toc.at(0, "TWOCHTOC") && !toc.at(0, "MULCHTOC")) continue
            val channels = toc[32].toInt() and 0xff
            require(channels in 2..6)
            val areaDir = if (channels == 2) "2C_AUDIO" else "MC_AUDIO"
            require(toc[20].toInt() == 4 && toc[21].toInt() and 15 in setOf(0, 2, 3))
            // u16(toc, 10) sets how many sectors are read from lsn; read rejects zero or more than
            // 1024.
            val doc = read(sector, handle, lsn, u16(toc, 10))
            val count = toc[69].toInt() and 0xff
            require(count in 1..255)
            // An area missing either track table is skipped rather than failing the image; the
            // text block is optional.
            val trl1 = block(doc, "SACDTRL1") ?: continue
            val trl2 = block(doc, "SACDTRL2") ?: continue
            val ttx = block(doc, "SACDTTxt")
            val areaCharset = charset(toc[90].toInt() and 7)
            // For example, artist "A" and album "B" give "A — B"; one blank value leaves just the
            // other.
            val about = listOf(artist, album).filter(String::isNotBlank).joinToString(" — ")
            files += (0 until count).map { i ->
                val startSector = u32(doc, trl1 + 8 + i * 4)
                // The size table starts 1020 bytes after the start table, which is room for 255
                // four-byte entries, the maximum count.
                val size = u32(doc, trl1 + 8 + 1020 + i * 4)
                // handle.size() / sector is the image's sector count, so every extent must end
                // inside the image.
                require(startSector > 0 && size > 0 && startSector + size <= handle.size() / sector)
                // Minutes, seconds and frames (75 per second)
                val length = trl2 + 8 + 1020 + i * 4
                // Bytes 3, 20, 30 give 1000 * (180 + 20) + 30 * 1000 / 75 = 200400 ms.
                val duration = 1000 * ((doc[length].toInt() and 0xff) * 60L + (doc[length + 1].toInt() and 0xff)) +
                    (doc[length + 2].toInt() and 0xff) * 1000L / 75
                val fallback = "TRACK" + (i + 1).toString().padStart(3, '0') + ".sacd"
                // A missing text block, a zero entry or a blank title all fall back to names like
                // TRACK001.sacd.
                val title = ttx?.let { offset -> title(doc, offset, i, areaCharset) }?.takeIf(String::isNotBlank) ?: fallback
                val start = trl2 + 8 + i * 4
                // Bytes 1, 2, 3 give (60 + 2) * 75 + 3 = 4653 frames.
                val startFrame = ((doc[start].toInt() and 0xff) * 60L + (doc[start + 1].toInt() and 0xff)) * 75 +
                    (doc[start + 2].toInt() and 0xff)
                IsoFile(
                    "$areaDir/$fallback",
                    listOf(IsoExtent(startSector * sector, size * sector)),
                    title,
                    about,
                    duration,
                    startFrame,
                    channels,
                    sector,
                )
            }
        }
        Info(album, artist, files.size, files.map { it.title.orEmpty() }, files).takeIf { it.files.isNotEmpty() }
    }.getOrNull()

    // Reads sectors as 2048-byte user data, stripping the headers of raw 2064-byte sectors
    private fun read(sector: Int, channel: FileChannel, lsn: Long, count: Int): ByteArray {
        require(lsn >= 0 && count in 1..1024)
        val offset = lsn * sector
        val size = count * sector
        require(offset <= channel.size() - size)
        val bytes = ByteArray(size)
        val buffer = ByteBuffer.wrap(bytes)
        // Positional reads leave the channel position untouched; a read returning 0 or -1 fails as
        // truncated.
        while (buffer.hasRemaining()) require(channel.read(buffer, buffer.position() + offset) > 0) { "Truncated SACD TOC" }
        if (sector == 2048) return bytes
        val user = ByteArray(count * 2048)
        // Each raw sector contributes bytes 12 to 2059, so the second sector copies from 2076.
        repeat(count) { index -> bytes.copyInto(user, index * 2048, index * sector + 12, index * sector + 2060) }
        return user
    }

    private fun title(data: ByteArray, base: Int, index: Int, charset: Charset): String? {
        // Per-track offsets are u16 values 8 bytes into the block, relative to the block start;
        // zero means no text.
        val relative = u16(data, base + 8 + index * 2).takeIf { it > 0 } ?: return null
        var at = base + relative
        require(at + 4 <= data.size)
        // The first byte counts items, which begin 4 bytes in; each item has two header bytes then
        // a zero-terminated string.
        val count = data[at].toInt() and 0xff
        at += 4
        repeat(count) {
            require(at + 2 <= data.size)
            val type = data[at].toInt() and 0xff
            at += 2
            val value = data.string(at, charset)
            // Only the first type-1 item is returned; other strings and their zero padding are
            // skipped.
            if (type == 1) return value
            while (at < data.size && data[at].toInt() != 0) at++
            while (at < data.size && data[at].toInt() == 0) at++
        }
        return null
    }

    /**
     * Only codes 3 to 6 get their own charset; any other code falls back to ISO-8859-1.
     */
    private fun charset(code: Int) = Charset.forName(
        when (code) {
            3 -> "Shift_JIS"
            4 -> "EUC-KR"
            5 -> "GB2312"
            6 -> "Big5"
            else -> "ISO-8859-1"
        },
    )

    private fun ByteArray.string(at: Int, charset: Charset): String {
        // Offset 0 counts as absent; the result stops at the first zero byte and is trimmed.
        if (at <= 0 || at >= size) return ""
        var end = at
        while (end < size && this[end].toInt() != 0) end++
        return String(this, at, end - at, charset).trim()
    }

    private fun block(data: ByteArray, tag: String): Int? {
        // Tags are only matched at 2048-byte boundaries.
        for (offset in 0 until data.size step 2048) {
            if (data.at(offset, tag)) return offset
        }
        return null
    }

    /**
     * Compares character codes byte by byte and returns false instead of throwing when out of
     * range.
     */
    private fun ByteArray.at(offset: Int, text: String) =
        offset >= 0 && offset + text.length <= size && text.indices.all { this[offset + it] == text[it].code.toByte() }

    private fun u16(data: ByteArray, at: Int): Int {
        require(at >= 0 && at + 2 <= data.size)
        // Big-endian; masking keeps each byte unsigned.
        return (data[at].toInt() and 255 shl 8) or (data[at + 1].toInt() and 255)
    }

    /**
     * A Long keeps values above Int.MAX_VALUE positive.
     */
    private fun u32(data: ByteArray, at: Int) = (u16(data, at).toLong() shl 16) or u16(data, at + 2).toLong()
}
