/*
 * Derives SACD track titles, album text and chapter start times from TOC files listed in an ISO
 * image. Each public chapters overload only supplies a reader that loads a whole entry, from a
 * File or from a content Uri. The shared private chapters then locates the area TOC, the master
 * TOC and the sibling TRACK streams. Text comes from a marker-based scan that splits raw TOC bytes
 * on non-printable bytes.
 */
package com.galnorix.player

import android.content.Context
import android.net.Uri
import java.io.File

object Sacd {
    /**
     * starts holds millisecond offsets for each stream after the first and is empty when a single
     * stream is played.
     */
    data class Chapters(val album: String, val titles: List<String>, val starts: LongArray)
    /**
     * Divisor that converts cumulative byte offsets into milliseconds.
     */
    private const val AUDIO_BYTES_PER_SECOND = 716_800L

    fun chapters(image: File, files: List<IsoFile>, audio: IsoFile): Chapters? =
        chapters(files, audio) { IsoImage.read(image, it, 0, it.size.toInt()) }

    fun chapters(context: Context, image: Uri, files: List<IsoFile>, audio: IsoFile): Chapters? =
        chapters(files, audio) { IsoImage.read(context, image, it, 0, it.size.toInt()) }

    private fun chapters(files: List<IsoFile>, audio: IsoFile, read: (IsoFile) -> ByteArray): Chapters? {
        // Example: "STEREO_AUDIO/TRACK01.2CH" gives "STEREO_AUDIO", then "STEREO". A path with no
        // slash gives "" and no chapters.
        val area = audio.path.substringBeforeLast('/', "").substringBefore('_')
        if (area.isEmpty()) return null

        val areaToc = files.firstOrNull {
            it.extension == "toc" && it.name.equals("${area}_AREA1.TOC", ignoreCase = true)
        } ?: return null
        // Only every third string is kept: [a,b,c,d,e,f,g] becomes [a,d,g].
        val titles = read(areaToc).strings("SACDTTxt").filterIndexed { index, _ -> index % 3 == 0 }
        if (titles.isEmpty()) return null

        // Takes string 1, then string 0, drops blanks and joins them: ["Artist","Album"] becomes
        // "Album — Artist". With no MASTER TOC the album is "".
        val album = files.firstOrNull {
            it.extension == "toc" && it.name.startsWith("MASTER", ignoreCase = true)
        }?.let(read)?.strings("SACDText").orEmpty().let { text ->
            listOfNotNull(text.getOrNull(1), text.firstOrNull()).filter(String::isNotBlank).joinToString(" — ")
        }
        val directory = audio.path.substringBeforeLast('/')
        val streams = files.filter {
            // Sorting by name is lexicographic, so "TRACK10" sorts before "TRACK2".
            it.path.substringBeforeLast('/') == directory && it.extension == "2ch" && it.name.startsWith("TRACK", ignoreCase = true)
        }.sortedBy(IsoFile::name)
        // When the audio is itself one of the streams, only its own title is returned, or null if
        // there are too few titles.
        val ownIndex = streams.indexOfFirst { it.path == audio.path }
        if (ownIndex >= 0) {
            val title = titles.getOrNull(ownIndex) ?: return null
            return Chapters(album, listOf(title), longArrayOf())
        }
        if (streams.size < 2) return null
        val starts = LongArray(streams.size)
        var offset = 0L
        streams.forEachIndexed { index, file ->
            starts[index] = offset * 1000 / AUDIO_BYTES_PER_SECOND
            offset += file.size
        }
        return Chapters(album, titles, starts.copyOfRange(1, starts.size))
    }

    fun textBlocks(toc: ByteArray, block: String): List<String> = toc.strings(block)

    private fun ByteArray.strings(marker: String): List<String> {
        val markerIndex = indexOf(this, marker) ?: return emptyList()
        val output = mutableListOf<String>()
        // Text starts 64 bytes after the marker; when that is past the end, the range is empty and
        // the result is empty.
        var start = markerIndex + 64
        // The loop runs to size inclusive so that the final run is flushed as if a zero byte
        // followed.
        for (index in start..size) {
            val value = if (index < size) this[index].toInt() and 0xff else 0
            // Bytes of 128 and above count as printable so multi-byte UTF-8 sequences stay inside
            // a run.
            val printable = value == 9 || value in 32..126 || value >= 128
            if (printable && index < size) continue
            // Example: "AB\0C\0DEF" yields ["AB","DEF"], because runs shorter than two characters
            // after trimming are dropped.
            if (index > start) String(this, start, index - start, Charsets.UTF_8).trim().takeIf { it.length >= 2 }?.let(output::add)
            start = index + 1
        }
        return output
    }

    private fun indexOf(data: ByteArray, text: String): Int? {
        val needle = text.toByteArray(Charsets.US_ASCII)
        // Returns the first match. When the data is shorter than the needle, the range is empty
        // and the result is null.
        for (offset in 0..(data.size - needle.size)) {
            if (needle.indices.all { data[offset + it] == needle[it] }) return offset
        }
        return null
    }
}
