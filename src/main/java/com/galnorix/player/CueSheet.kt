/*
 * Turns CUE sheets into playable Media3 items, either one clipped item per track or a single album
 * URI that lists each audio file as a part with chapter markers. parse decodes the sheet's bytes,
 * which read loads, into tracks with millisecond start and end times. source resolves each FILE
 * name next to the sheet, for local files and for RemoteFiles URIs alike. find looks for a sheet
 * in the audio file's folder that refers to that file. album packs parts and chapters into query
 * parameters, and albumItems reads the cue_part values back into clipped items.
 */
package com.galnorix.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object CueSheet {
    /**
     * startMs stays -1 until INDEX 01 is read; an endMs of Long.MIN_VALUE is Media3's
     * end-of-source value, so the clip plays to the end of the file.
     */
    data class Track(val number: Int, val file: String, val title: String,
        val performer: String?, val startMs: Long, val endMs: Long)

    data class Sheet(val title: String?, val performer: String?, val tracks: List<Track>) {
        /**
         * Performer "A" with title "B" gives "A — B"; if both are null or blank, the fallback is
         * returned.
         */
        fun albumTitle(fallback: String) = listOfNotNull(performer, title)
            .filter(String::isNotBlank).joinToString(" — ").ifBlank { fallback }
    }

    /**
     * Sheets over 1,048,576 bytes are rejected. The encoding is picked in order: a UTF-16 LE or BE
     * byte-order mark, then strict UTF-8, then windows-1251.
     */
    fun parse(bytes: ByteArray): Sheet {
        require(bytes.size <= 1_048_576) { "CUE is too large" }
        val text = when {
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xFE.toByte() -> String(bytes, Charsets.UTF_16LE)
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() &&
                bytes[1] == 0xFF.toByte() -> String(bytes, Charsets.UTF_16BE)
            else -> runCatching {
                // The REPORT action makes malformed UTF-8 throw, so runCatching falls back to
                // windows-1251 instead of silently replacing bad bytes; removePrefix then drops a
                // byte-order mark left in the text.
                Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString()
            }.getOrElse { String(bytes, Charset.forName("windows-1251")) }
        }.removePrefix("\uFEFF")
        // Takes the text after the first space, trimmed and unquoted: TITLE "Foo" gives Foo, and a
        // line with no space gives an empty string.
        fun value(line: String) = line.substringAfter(' ', "").trim().removeSurrounding("\"")
        var title: String? = null
        var performer: String? = null
        var file: String? = null
        // Index in tracks of the track that TITLE, PERFORMER and INDEX lines apply to; -1 means
        // sheet level, both before the first TRACK and after each FILE.
        var current = -1
        val tracks = mutableListOf<Track>()
        for (raw in text.lineSequence()) {
            // The whitespace after the keyword becomes one space, so substringBefore(' ') yields
            // the keyword and value() reads the rest; the patterns below take any whitespace
            // between the later fields, so tab-separated lines parse.
            val line = raw.trim().replaceFirst(
                Regex("^([A-Za-z]+)\\s+"), "$1 ")
            // Keywords not listed here, such as REM, are ignored.
            when (line.substringBefore(' ').uppercase()) {
                "TITLE" -> if (current < 0) title = value(line)
                    else tracks[current] = tracks[current].copy(title = value(line))
                "PERFORMER" -> if (current < 0) performer = value(line)
                    else tracks[current] = tracks[current].copy(performer = value(line))
                "FILE" -> {
                    // The name is either quoted, which allows spaces, or a single token, and a
                    // type token must follow. An unquoted name leaves group 1 empty, so group 2 is
                    // used.
                    val match = Regex("^FILE +(?:\"([^\"]+)\"|(\\S+))\\s+\\S+$",
                        RegexOption.IGNORE_CASE).matchEntire(line)
                    file = match?.groupValues?.get(1)?.ifEmpty { null }
                        ?: match?.groupValues?.get(2)
                    require(!file.isNullOrBlank()) { "Invalid CUE FILE" }
                    // Reset so that an INDEX between FILE and the next TRACK is rejected.
                    current = -1
                }
                "TRACK" -> {
                    val match = Regex("^TRACK +(\\d+)\\s+AUDIO$",
                        RegexOption.IGNORE_CASE).matchEntire(line)
                    require(match != null && file != null) {
                        "CUE requires audio tracks and a FILE" }
                    val number = match.groupValues[1].toInt()
                    // Track numbers must strictly increase and the first must be at least 1.
                    require(number > (tracks.lastOrNull()?.number ?: 0)) {
                        "Invalid CUE track number" }
                    current = tracks.size
                    // The placeholder title is replaced by a later TITLE; the start stays -1 until
                    // INDEX 01.
                    tracks += Track(number, file,
                        "Track $number", null, -1, Long.MIN_VALUE)
                }
                "INDEX" -> {
                    val match = Regex("^INDEX +(\\d+)\\s+(\\d+):(\\d{2}):(\\d{2})$",
                        RegexOption.IGNORE_CASE).matchEntire(line)
                    require(match != null && current >= 0) { "Invalid CUE INDEX" }
                    // Only INDEX 01 sets the start; INDEX 00 and other index numbers are only
                    // checked for syntax.
                    if (match.groupValues[1].toInt() == 1) {
                        val (m, s, f) = match.groupValues.drop(2).map {
                            it.toLong() }
                        // The bound on minutes keeps the arithmetic far from overflow, and the
                        // startMs check rejects a second INDEX 01 for the same track.
                        require(m <= 1_000_000 && s < 60 && f < 75 &&
                            tracks[current].startMs < 0) { "Invalid CUE time" }
                        // CUE frames are 1/75 of a second
                        tracks[current] = tracks[current].copy(
                            startMs = ((m * 60 + s) * 75 + f) * 1_000 / 75)
                    }
                }
            }
        }
        // Every track needs an INDEX 01, otherwise its start would still be -1.
        require(tracks.isNotEmpty() && tracks.all { it.startMs >= 0 }) {
            "CUE has no indexed audio tracks" }
        // Each track ends where the next track in the same file starts; the last track of a file
        // plays to its end. Starts are only checked for order within one file, and a track without
        // its own performer takes the sheet's performer.
        return Sheet(title, performer, tracks.mapIndexed { i, track ->
            val next = tracks.getOrNull(i + 1)?.takeIf {
                it.file == track.file }
            require(next == null || next.startMs > track.startMs) {
                "CUE times are out of order" }
            track.copy(
                performer = track.performer ?: performer,
                endMs = next?.startMs ?: Long.MIN_VALUE)
        })
    }

    // Reads one byte past the limit so that parse can reject oversized sheets.
    fun read(context: Context, uri: Uri) = parse(
        context.contentResolver.openInputStream(uri)!!.use { input ->
        val buffer = ByteArray(1_048_577)
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) break
            check(read > 0) { "Cannot read CUE" }
            offset += read
        }
        buffer.copyOf(offset)
    })

    /**
     * Rejects absolute paths, drive letters and ".." segments. A local name must exist next to the
     * sheet. A remote one keeps the sheet's query, minus path and size, and gets a new path: cue
     * path Music\Album\a.cue with name CD1/x.flac gives Music\Album\CD1\x.flac.
     */
    fun source(cue: Uri, name: String): Uri {
        val clean = name.replace('\\', '/')
        val parts = clean.split('/')
        require(!clean.startsWith('/') && !Regex("^[A-Za-z]:").containsMatchIn(
            clean) && ".." !in parts) {
            "CUE FILE must stay inside the album folder" }
        if (cue.scheme == "file") {
            val file = File(File(checkNotNull(cue.path)).parentFile, clean)
            require(file.isFile) {
                "CUE audio file not found: $name" }
            return Uri.fromFile(file)
        }
        require(cue.authority == RemoteFiles.AUTHORITY) { "Unsupported CUE location" }
        val parent = cue.getQueryParameter("path").orEmpty()
            .substringBeforeLast('\\', "")
        val out = cue.buildUpon().clearQuery()
        cue.queryParameterNames.filter { it != "path" && it != "size" }
            .forEach { out.appendQueryParameter(it, cue.getQueryParameter(it)) }
        return out.appendQueryParameter("path", listOf(parent,
            clean.replace('/', '\\')).filter(String::isNotEmpty)
            .joinToString("\\")).build()
    }

    /**
     * Returns the items of the first sheet whose tracks refer to this audio file, along with that
     * track's index, or null.
     */
    fun find(context: Context, audio: Uri): Pair<List<MediaItem>, Int>? {
        // Album URIs built by album() are not searched for CUE sheets.
        if (audio.getQueryParameter("disc_album") != null) return null
        val path = if (audio.scheme == "file") audio.path
            else audio.getQueryParameter("path")
        val cues = when {
            path == null -> return null
            audio.scheme == "file" -> File(path).parentFile?.listFiles()
                ?.filter { it.isFile && it.extension.equals("cue", true) }
                ?.map(Uri::fromFile).orEmpty()
            // Only file URIs and RemoteFiles URIs are searched.
            audio.authority != RemoteFiles.AUTHORITY -> return null
            else -> SmbSession.open(audio.getQueryParameter("server").orEmpty(),
                audio.getQueryParameter("share").orEmpty(),
                audio.getQueryParameter("guest").toBoolean(),
                audio.getQueryParameter("user").orEmpty(), "").use {
                // Lists the remote folder that holds the audio file, and builds each sheet URI
                // with the audio URI as the base.
                it.list(path.substringBeforeLast('\\', ""))
                    .filter { item -> !item.directory &&
                        item.name.endsWith(".cue", true) }
                    .map { item -> source(audio, item.name) }
            }
        }
        val target = canonicalPath(audio)
        val audioStem = fileNameOf(audio).substringBeforeLast('.')
        // Sheets named like the audio file are tried first, the rest by name.
        for (cue in cues.sortedWith(compareBy({
            !fileNameOf(it).substringBeforeLast('.').equals(audioStem, true) },
            { fileNameOf(it) }))) {
            // A sheet that fails to read, parse or resolve is skipped instead of ending the
            // search. Remote paths are compared ignoring case, local ones exactly.
            val match = runCatching {
                val sheet = read(context, cue)
                val index = sheet.tracks.indexOfFirst {
                    canonicalPath(source(cue, it.file)).equals(target,
                        ignoreCase = audio.scheme != "file") }
                if (index >= 0) items(context, cue, sheet) to index else null
            }.getOrNull()
            if (match != null) return match
        }
        return null
    }

    /**
     * For local files, canonicalPath resolves symlinks and dot segments so that different
     * spellings of a path compare equal.
     */
    private fun canonicalPath(uri: Uri) = if (uri.scheme == "file")
        File(checkNotNull(uri.path)).canonicalPath else
        SmbSession.normalize(uri.getQueryParameter("path").orEmpty())

    /**
     * Takes the last segment of the path parameter, or of the URI path, treating both kinds of
     * slash as separators.
     */
    private fun fileNameOf(uri: Uri) = (uri.getQueryParameter("path") ?: uri.path
        ?: "").replace('\\', '/').substringAfterLast('/')

    /**
     * The media id joins the sheet URI and the track number, which parse keeps unique. The title
     * is the audio file name and the display title is the track title.
     */
    fun items(context: Context, uri: Uri, sheet: Sheet) = sheet.tracks.map { track ->
        val source = source(uri, track.file)
        MediaItem.Builder().setUri(source).setMediaId("$uri#${track.number}")
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(track.startMs)
                .setEndPositionMs(track.endMs).build())
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(track.file.substringAfterLast('\\')
                    .substringAfterLast('/')).setDisplayTitle(track.title)
                .setArtist(track.performer).setAlbumTitle(sheet.title)
                .setTrackNumber(track.number).build()).build()
    }

    /**
     * Each run of consecutive tracks in one file becomes a part clipped from the run's first start
     * to the file's duration, and chapter starts are shifted by the length of the earlier parts.
     * Example: file A is 600000 ms long with starts at 2000 and 300000, giving chapters at 0 and
     * 298000 and a total of 598000.
     */
    fun album(context: Context, uri: Uri, fallback: String,
              sheet: Sheet = read(context, uri)): Uri {
        val title = sheet.albumTitle(fallback)
        val parts = mutableListOf<Uri>()
        val starts = mutableListOf<Long>()
        val titles = mutableListOf<String>()
        val durations = mutableMapOf<String, Long>()
        var totalMs = 0L
        var part = 0
        while (part < sheet.tracks.size) {
            val first = sheet.tracks[part]
            // Index of the next track in a different file, or the end of the list.
            val next = (part + 1 until sheet.tracks.size).firstOrNull {
                sheet.tracks[it].file != first.file } ?: sheet.tracks.size
            val source = source(uri, first.file)
            // Each file name is probed only once, even if it appears in several runs.
            val duration = durations.getOrPut(first.file) {
                TagProbe.durationMs(context, source, first.file) }
            require(duration > first.startMs && sheet.tracks
                .subList(part, next).all { it.startMs < duration }) {
                "CUE track lies outside ${first.file}" }
            // Copies the query without read_scope, keeping repeated values, then appends the clip
            // range.
            parts += source.buildUpon().clearQuery().apply {
                source.queryParameterNames.filter { it != "read_scope" }.forEach { name ->
                    source.getQueryParameters(name).forEach { appendQueryParameter(name, it) }
                }
            }.build().buildUpon()
                .appendQueryParameter("clip_start", first.startMs.toString())
                .appendQueryParameter("clip_end", duration.toString()).build()
            sheet.tracks.subList(part, next).forEach {
                starts += totalMs + it.startMs - first.startMs
                // Uses the track title unless it is blank or still the placeholder, then the audio
                // file name.
                titles += it.title.takeIf { title -> title.isNotBlank() &&
                    title != "Track ${it.number}" } ?: it.file
                    .substringAfterLast('\\').substringAfterLast('/')
            }
            // addExact throws on overflow instead of wrapping the total.
            totalMs = Math.addExact(totalMs, duration - first.startMs)
            part = next
        }
        // The album URI is based on the first part's URI and appends parts and chapters in order;
        // chapter_ms and chapter_title are paired by position. find skips URIs that carry
        // disc_album.
        return parts.first().buildUpon()
            .appendQueryParameter("disc_album", title)
            .appendQueryParameter("duration", totalMs.toString()).apply {
                parts.forEach { appendQueryParameter("cue_part", it.toString()) }
                starts.forEachIndexed { index, start ->
                    appendQueryParameter("chapter_ms", start.toString())
                    appendQueryParameter("chapter_title", titles[index]) }
            }.build()
    }

    /**
     * Reverses the cue_part encoding of album. A part without clip_start or clip_end throws at !!,
     * and an empty or reversed range is rejected.
     */
    fun albumItems(uri: Uri) = uri.getQueryParameters("cue_part").map {
        val source = Uri.parse(it)
        require(source.scheme == "file" || source.authority == RemoteFiles.AUTHORITY) {
            "Invalid CUE source" }
        val start = source.getQueryParameter("clip_start")!!.toLong()
        val end = source.getQueryParameter("clip_end")!!.toLong()
        require(start >= 0 && end > start) { "Invalid CUE album range" }
        val title = (source.getQueryParameter("path") ?: source.path.orEmpty())
            .replace('\\', '/').substringAfterLast('/')
        MediaItem.Builder().setUri(source)
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(start).setEndPositionMs(end).build())
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title)
                .setDisplayTitle(title).build()).build()
    }
}
