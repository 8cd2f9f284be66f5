/*
 * Turns an audio file, a tree entry or a disc image into coloured tag pills plus loose facts for
 * the browser's metadata line. Both describe entry points send disc images to imageTags, which
 * tries SACD entries, then the first Blu-ray title, then the largest disc-audio file; everything
 * else goes to read. read runs readInner inside the native browser guard, and readInner calls
 * probe, which picks probes by extension and returns newline-separated key=value text. The field
 * helper reads that text; readInner or multiTrack map it onto labels and info, which render turns
 * into spans. durationMs reuses the same probe text to get a runtime in milliseconds.
 */
package com.galnorix.player

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer

/**
 * Reads a file's audio characteristics for the browser's coloured tags: [Tags.labels] are the
 * tag pills, [Tags.info] the loose metadata (channels, sample rate, duration).
 */
object TagProbe {
    /**
     * Pill colours as packed ARGB ints, passed straight to ForegroundColorSpan; PLAIN also colours
     * the info text and the " | " track separators.
     */
    private const val PLAIN = 0xFF90A4AE.toInt()
    private const val ATMOS = 0xFFBA68C8.toInt()
    private const val AURO = 0xFFFFB74D.toInt()
    private const val DTS = 0xFF4DB6AC.toInt()
    private const val DOLBY = 0xFF64B5F6.toInt()
    private const val MQA = 0xFF2196F3.toInt()
    private const val SONY = 0xFFE57373.toInt()

    /**
     * Captures the numeric id of each bed_channel entry in the probe text; readInner ORs 1 shl id
     * into a bit mask, so ids 0 and 3 give 9.
     */
    private val BED_CHANNEL = Regex("""bed_channel id=(\d+)""")

    /**
     * @param labels the coloured tag pills.
     * @param info   channels, sample rate and duration.
     */
    data class Tags(
        val labels: List<Pair<String, Int>> = emptyList(),
        val info: List<String> = emptyList(),
    ) {
        // True only when there is nothing to show, which makes render return null rather than an
        // empty string.
        val empty get() = labels.isEmpty() && info.isEmpty()

        /**
         * Album-mode line: the container kinds lead, per-entry runtimes are stripped and the
         * given runtime is added.
         */
        fun forAlbum(containers: List<String>, durationMs: Long): Tags {
            // The container pills are prepended, and distinctBy keeps the first pill of each text,
            // so a container name wins over an equal pill already in labels.
            val lead = containers.map { it.uppercase() to PLAIN }
            // Any "m:ss" entry is dropped and replaced by the album runtime. For example, info
            // ["44 kHz", "3:05"] with durationMs 3,725,000 becomes ["44 kHz", "62:05"]. A
            // non-positive duration only removes the old runtime.
            return copy(
                labels = (lead + labels).distinctBy { it.first },
                info = info.filterNot { it.matches(Regex("""\d+:\d{2}""")) } +
                    if (durationMs > 0) listOf(clock(durationMs / 1000)) else emptyList(),
            )
        }

        /** Coloured inline text for the metadata TextView. */
        fun render(): CharSequence? {
            if (empty) return null
            // Each pill gets its own span over exactly its text. A " | " separator pill from
            // multiTrack is also joined with single spaces, so two tracks read as "A  |  B".
            val sb = SpannableStringBuilder()
            labels.forEach { (text, colour) ->
                if (sb.isNotEmpty()) sb.append(' ')
                val start = sb.length
                sb.append(text)
                sb.setSpan(ForegroundColorSpan(colour), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (info.isNotEmpty()) {
                // Two spaces set the info block apart from the pills. The whole joined block gets
                // one PLAIN span.
                if (sb.isNotEmpty()) sb.append("  ")
                val start = sb.length
                sb.append(info.joinToString(" · "))
                sb.setSpan(ForegroundColorSpan(PLAIN), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return sb
        }
    }

    fun describe(context: Context, file: File): Tags {
        // A disc image is described through the files inside it.
        if (file.extension.equals("iso", true)) {
            // A listing failure becomes an empty list. imageTags then returns null and the .iso
            // falls through to being read as a plain file.
            val files = runCatching { IsoImage.list(file) }.getOrDefault(emptyList())
            val tags = imageTags(context, Uri.fromFile(file), files)
            if (tags != null) return tags
        }
        // For a plain File, a missing probe runtime falls back to the platform retriever on the
        // file path.
        return read(file.name, { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) },
            durationFallback = { durationSeconds(file) })
    }

    /** The parts of the main programme: a TAREA file alone, else the .2ch/.aob parts in order. */
    private fun partsOf(files: List<IsoFile>): List<IsoFile> {
        // A TAREA entry alone counts as the whole programme. Otherwise the .2ch/.aob parts are
        // taken in name order, and an image with neither gives an empty list.
        files.firstOrNull { it.name.contains("TAREA", ignoreCase = true) }
            ?.let { return listOf(it) }
        return files.filter { it.extension == "2ch" || it.extension == "aob" }
            .sortedBy { it.name }
    }

    /** The programme's length within one image: contiguous parts span first-to-last, anything else sums. */
    private fun imageSeconds(context: Context, image: Uri, parts: List<IsoFile>): Long {
        // Each part is probed on its own through its in-image URI. An unreadable part yields ""
        // and contributes no span and no duration.
        val segs = parts.map { f ->
            val uri = IsoFiles.uri(image, f)
            probe(f.name, f.extension) { context.contentResolver.openFileDescriptor(uri, "r") }
        }
        // Only parts reporting both start and end with end > start form a span. Spans are sorted
        // by start so the gap check compares neighbours.
        val spans = segs.mapNotNull { seg ->
            val start = seg.field("start")?.toLongOrNull() ?: return@mapNotNull null
            val end = seg.field("end")?.toLongOrNull() ?: return@mapNotNull null
            if (end > start) start to end else null
        }.sortedBy { it.first }
        // Spans count as contiguous when each one starts at most 2 units after the previous one
        // ends. For example, (0,100) and (101,250) give 250. One gap of 3 switches to summing each
        // part's duration field instead.
        if (spans.isNotEmpty() && spans.zipWithNext().all { (a, b) -> b.first - a.second <= 2 }) {
            return spans.last().second - spans.first().first
        }
        return segs.sumOf { it.field("duration")?.toLongOrNull() ?: 0L }
    }

    /** Tags for a tree entry; an .iso is described through the files inside it. */
    fun describe(context: Context, uri: Uri, name: String): Tags {
        // Unlike the File path, an .iso here that yields no image tags gets empty Tags. The image
        // itself is never probed as audio.
        if (name.endsWith(".iso", ignoreCase = true)) {
            val files = IsoImage.list(context, uri)
            return imageTags(context, uri, files) ?: Tags()
        }
        return read(name, { context.contentResolver.openFileDescriptor(uri, "r") },
            durationFallback = { durationSeconds(context, uri) })
    }

    /** SACD, Blu-ray or the largest disc-audio file of an image; null when none applies. */
    private fun imageTags(context: Context, image: Uri, files: List<IsoFile>): Tags? {
        // The order matters: SACD entries win over Blu-ray detection, which wins over the
        // largest-file fallback.
        sacdTags(files)?.let { return it }
        if (Bluray.isDisc(files)) {
            // Only the first title found is described. No titles makes the whole image null, not a
            // fallback to the other cases.
            val title = Bluray.titles(files) { f, at, n -> IsoImage.read(context, image, f, at, n) }
                .firstOrNull() ?: return null
            // The title's first file stands in for the whole title when probing. Its runtime comes
            // from the title, not from the probe.
            val part = title.files.first()
            return read(part.name, { context.contentResolver.openFileDescriptor(IsoFiles.uri(image, part), "r") },
                durationFallback = { 0L }, durationOverride = title.durationMs / 1000)
                .forAlbum(listOf("Blu-ray"), title.durationMs)
        }
        // The largest entry with a disc-audio extension supplies the pills. Programme length is
        // measured separately across all parts.
        val main = files.filter { it.extension in FileBrowserActivity.DISC_EXTENSIONS }
            .maxByOrNull { it.size } ?: return null
        // The length is only computed when the programme spans more than one part. Otherwise
        // seconds stays 0, no override is passed, and the probe's own duration is used.
        val seconds = partsOf(files).takeIf { it.size > 1 }
            ?.let { imageSeconds(context, image, it) } ?: 0L
        val uri = IsoFiles.uri(image, main)
        return read(main.name, { context.contentResolver.openFileDescriptor(uri, "r") },
            durationFallback = { 0L }, durationOverride = seconds.takeIf { it > 0 })
    }

    private fun sacdTags(files: List<IsoFile>): Tags? {
        // Only entries with the "sacd" extension count. Without any, imageTags moves on to the
        // Blu-ray check.
        val sacd = files.filter { it.extension == "sacd" }
        if (sacd.isEmpty()) return null
        val labels = listOf("SACD" to PLAIN, "DSD64" to PLAIN)
        // Distinct channel layouts in listing order, e.g. 2 and 6 give "2 ch / 6 ch".
        val layouts = sacd.map { it.sacdChannels }.distinct()
        val info = listOf(layouts.joinToString(" / ") { "$it ch" }, "2.8224 MHz",
            // Disc runtime = the longest channel group's tracks summed.
            clock(sacd.groupBy { it.sacdChannels }.maxOf { (_, t) -> t.sumOf { it.durationMs } } / 1000))
        return Tags(labels, info)
    }

    private fun read(
        name: String,
        open: () -> ParcelFileDescriptor?,
        durationFallback: () -> Long,
        durationOverride: Long? = null,
    ): Tags {
        // The probe runs through the native browser guard; if it doesn't complete, the tags stay blank.
        var result = Tags()
        // result is replaced only from inside the lambda.
        GalnorixNative.browserProbe { result = readInner(name, open, durationFallback, durationOverride) }
        return result
    }

    private fun readInner(
        name: String,
        open: () -> ParcelFileDescriptor?,
        durationFallback: () -> Long,
        durationOverride: Long?,
    ): Tags {
        // A name without a dot gives an empty extension, which probe sends to the generic probe.
        val ext = name.substringAfterLast('.', "").lowercase()
        val probe = probe(name, ext, open)
        // Files with several audio tracks are described per track.
        audioTracks(probe).takeIf { it.size > 1 }?.let {
            return multiTrack(probe, it, durationFallback)
        }
        val labels = mutableListOf<Pair<String, Int>>()
        // auro_layout takes priority over layout; a missing or non-numeric value of both gives 0,
        // meaning no layout bits.
        val layoutBits = probe.field("auro_layout")?.toIntOrNull()
            ?: probe.field("layout")?.toIntOrNull() ?: 0
        val auroCx = probe.field("auro_cx_detected") == "1"
        val bedLayout = BED_CHANNEL.findAll(probe)
            .fold(0) { bits, m -> bits or (1 shl m.groupValues[1].toInt()) }
        // Explicit layout bits win over the bed-channel mask. An empty layout later lets the
        // channel count appear in info instead.
        val layout = when {
            layoutBits != 0 -> auroLayoutName(layoutBits)
            bedLayout != 0 -> auroLayoutName(bedLayout)
            else -> ""
        }
        // Auro counts as present on a CX detection, an explicit auro flag, or layout bits whose
        // status is confirmed.
        val auro = auroCx || probe.field("auro") == "1" ||
            (layoutBits != 0 && probe.field("auro_status") == "confirmed")
        val mqa = probe.field("mqa") == "1"
        val mqaOriginalRate = probe.field("mqa_original_rate")?.toIntOrNull() ?: 0
        val dts = dtsLabel(probe, ext)
        // Auro carried inside a DTS stream is shown next to the DTS pill instead of on its own.
        val dtsAuro = dts != null && probe.field("auro") == "1"

        if (auro && !dtsAuro) {
            val label = when {
                auroCx -> "Auro CX"
                // With no layout bits from either source, the generic "Auro 3D" is used; otherwise
                // the kind comes from the same bits that named the layout.
                layoutBits == 0 && bedLayout == 0 -> "Auro 3D"
                else -> auroKind(if (layoutBits != 0) layoutBits else bedLayout)
            }
            // The pill text is the kind followed by the layout name when there is one.
            labels += (if (layout.isEmpty()) label else "$label $layout") to AURO
        }
        // ALAC and AOB get their pill from the extension alone.
        when (ext) {
            "alac" -> labels += "ALAC" to PLAIN
            "aob" -> labels += "MLP" to PLAIN
        }
        if (mqa) {
            // MQA Studio and plain MQA share one colour; only the text differs.
            val label = if (probe.field("mqa_studio") == "1") "MQA Studio" else "MQA"
            labels += label to MQA
        }
        if (probe.field("mpegh") == "1") labels += "Sony 360" to SONY
        // The probe's codec field drives the main codec pill. The MP4 Dolby flags below can add
        // one too.
        val codec = probe.field("codec")
        when (codec) {
            "truehd" -> labels += (if (probe.field("atmos") == "1") "Dolby Atmos TrueHD" else "TrueHD") to ATMOS
            "aac" -> labels += "AAC" to PLAIN
            "ac3" -> labels += "Dolby Digital" to DOLBY
            "ac4" -> labels += "AC-4" to DOLBY
            "dsd" -> labels += (if (probe.field("dsd") == "128") "DSD128" else "DSD64") to PLAIN
            "eac3" -> labels += (if (probe.field("atmos") == "1") "Dolby Atmos DD+" else "DD+") to DOLBY
            "wavpack" -> labels += "WavPack ${probe.field("bits")} bit" to PLAIN
        }
        // Flags from the MP4 Dolby probe; JOC marks Atmos.
        if (probe.field("truehd") == "1") {
            // These flags come from the MP4 Dolby probe, whose output leads the text built by
            // dolbyOrAuro, so its fields are found first.
            val atmos = probe.field("joc") == "1"
            labels += (if (atmos) "Dolby Atmos TrueHD" else "TrueHD") to ATMOS
        }
        if (probe.field("eac3") == "1") {
            val atmos = probe.field("joc") == "1"
            labels += (if (atmos) "Dolby Atmos DD+" else "DD+") to DOLBY
        }

        // Loose facts, least important last.
        val channels = probe.field("channels")?.toIntOrNull()
            ?: probe.field("container_channels")?.toIntOrNull() ?: 0
        // rate falls back to track_sample_rate, and 0 means unknown, which suppresses the rate
        // entry.
        val rate = probe.field("rate")?.toIntOrNull()
            ?: probe.field("track_sample_rate")?.toIntOrNull() ?: 0
        // With Auro inside DTS, the DTS pill carries the channels and rate itself.
        val dtsAuroText = dtsAuro && layout.isNotEmpty()
        if (dts != null) {
            if (dtsAuroText) {
                // With rate 48000 this yields e.g. "DTS-HD MA <channel label> 48 kHz", and the
                // Auro kind and layout follow as a bracketed AURO pill.
                labels += buildString {
                    append(dts)
                    if (channels > 0) append(' ').append(channelLabel(channels))
                    if (rate > 0) append(' ').append(rate / 1000).append(" kHz")
                } to DTS
                labels += "(${auroKind(if (layoutBits != 0) layoutBits else bedLayout)} $layout)" to AURO
            } else {
                labels += dts to DTS
            }
        }
        // A container name is shown only when no codec or format pill was found, so a recognised
        // codec hides "MKV" or "FLAC".
        if (labels.isEmpty()) {
            val kind = when (ext) {
                "mka", "mkv" -> "MKV"
                "wav", "wave" -> "PCM"
                "flac" -> "FLAC"
                else -> ""
            }
            if (kind.isNotEmpty()) labels += kind to PLAIN
        }
        val info = mutableListOf<String>()
        // && binds tighter than ||, so non-WAV files and every DTS file take the layout branch,
        // while plain WAV shows a bare "Nch".
        if (ext != "wav" && ext != "wave" || dts != null) {
            when {
                // DTS:X with 8 or more channels shows "7.1.4", fewer shows "5.1.4". No channel
                // entry is added when a layout name already sits in a pill.
                probe.field("dtsx") == "1" && channels > 0 -> info += if (channels >= 8) "7.1.4" else "5.1.4"
                probe.field("mpegh") == "1" -> info += "7.1.4"
                layout.isEmpty() && channels > 0 -> info += channelLabel(channels)
            }
        } else if (channels > 0) {
            info += "${channels}ch"
        }
        // MQA reports its original rate when known, so a file stored at 48 kHz can show a higher
        // origin rate.
        val rateHz = if (mqa && mqaOriginalRate > 0) mqaOriginalRate else rate
        // DSD is shown in MHz, 2822400 giving "2.8224 MHz"; otherwise integer kHz, 44100 giving
        // "44 kHz". The DTS-Auro pill already carries the rate.
        if (rateHz > 0 && !dtsAuroText) info += when (codec) {
            "dsd" -> "${rateHz / 1e6} MHz"
            else -> "${rateHz / 1000} kHz"
        }
        (durationOverride ?: probe.field("duration")?.toLongOrNull() ?: probe.field("duration_ms")?.toLongOrNull()
            ?.takeIf { it > 0 }?.let { it / 1000 } ?: durationFallback())
            .takeIf { it > 0 }?.let { info += clock(it) }

        return Tags(labels, info)
    }

    /**
     * Pills for a multi-track file, in stream order and separated by " | ". The chosen track
     * (stream default, else the richest HD codec, else the lowest number) carries the probe's
     * Atmos/DTS:X wording and the Auro suffix.
     */
    private fun multiTrack(probe: String, tracks: List<AudioTrack>, durationFallback: () -> Long): Tags {
        // maxWith prefers the default track, then the higher hdRank, then the lower number through
        // the negated key. So two non-default tracks, ac3 #1 and truehd #2, choose #2.
        val chosen = tracks.maxWith(
            compareBy<AudioTrack> { it.default }.thenBy { hdRank(it.codec) }.thenBy { -it.number })
        val labels = mutableListOf<Pair<String, Int>>()
        tracks.forEachIndexed { i, t ->
            if (i > 0) labels += " | " to PLAIN
            // Only the chosen track reads the file-level Atmos, DTS:X and assets fields, since
            // those describe one stream, not every track.
            labels += trackText(probe, t, t == chosen) to trackColor(t)
            // The Auro suffix follows the chosen track's pill directly.
            if (t == chosen) auroSuffix(probe)?.let { labels += it to AURO }
        }
        val info = mutableListOf<String>()
        (probe.field("duration")?.toLongOrNull() ?: probe.field("duration_ms")?.toLongOrNull()
            ?.takeIf { it > 0 }?.let { it / 1000 } ?: durationFallback())
            .takeIf { it > 0 }?.let { info += clock(it) }
        return Tags(labels, info)
    }

    /**
     * One audio= line of a multi-track probe; number, channels and rate are 0 when absent.
     */
    private data class AudioTrack(val number: Int, val default: Boolean, val codec: String, val channels: Int, val rate: Int)

    private fun trackColor(t: AudioTrack): Int = when (t.codec) {
        "dts" -> DTS
        "ac3", "eac3", "truehd" -> DOLBY
        else -> PLAIN
    }

    /**
     * Ranking used only to choose the track that gets the file-level wording.
     */
    private fun hdRank(codec: String): Int = when (codec) {
        "truehd" -> 2
        "ac3", "dts", "eac3" -> 1
        else -> 0
    }

    private fun trackText(probe: String, t: AudioTrack, chosen: Boolean): String {
        // The assets field counts by its mere presence, whatever its value.
        val assets = chosen && probe.field("assets") != null
        val dtsx = chosen && probe.field("dtsx") == "1"
        val name = when (t.codec) {
            "truehd" -> if (chosen && probe.field("atmos") == "1") "TrueHD Atmos" else "TrueHD"
            "eac3" -> if (chosen && probe.field("atmos") == "1") "DD+ Atmos" else "DD+"
            "ac3" -> "DD"
            "dts" -> when { dtsx -> "DTS X"; assets -> "DTS-HD MA"; else -> "DTS" }
            "flac" -> "FLAC"
            "pcm" -> "PCM"
            "opus" -> "OPUS"
            "mp3" -> "MP3"
            "aac" -> "AAC"
            else -> t.codec.uppercase()
        }
        return buildString {
            append(name)
            if (t.channels > 0) {
                append(' ')
                // DTS:X replaces the channel label with 7.1.4 at 8 or more channels, else 5.1.4.
                append(if (dtsx) (if (t.channels >= 8) "7.1.4" else "5.1.4") else channelLabel(t.channels))
            }
            // The rate is shown in integer kHz, so 44100 reads "44 kHz".
            if (t.rate > 0) append(' ').append(t.rate / 1000).append(" kHz")
        }
    }

    /** "(kind layout)" from a multi-track probe's auro_layout (or layout) field. */
    private fun auroSuffix(probe: String): String? {
        if (probe.field("auro") != "1") return null
        // A missing, non-numeric or zero layout gives no suffix, even when the auro flag is set.
        val layout = probe.field("auro_layout")?.toIntOrNull() ?: probe.field("layout")?.toIntOrNull() ?: return null
        if (layout == 0) return null
        val kind = auroKind(layout)
        return "($kind ${auroLayoutName(layout)})"
    }

    /** Per-track "audio=" lines of the probe, each holding " key=value" pairs. */
    private fun audioTracks(probe: String): List<AudioTrack> =
        probe.lineSequence().filter { it.startsWith("audio=") }.mapNotNull { line ->
            val value = { key: String -> line.substringAfter(" $key=", "").substringBefore(' ') }
            AudioTrack(
                number = value("number").toIntOrNull() ?: 0,
                default = value("default") == "1",
                codec = value("codec"),
                channels = value("channels").toIntOrNull() ?: 0,
                rate = value("rate").toIntOrNull() ?: 0,
            )
        }.toList()

    /** "DTS X", "DTS-HD MA" or "DTS" when the probe or extension says DTS, else null. */
    private fun dtsLabel(probe: String, extension: String): String? {
        val codec = probe.field("codec")
        // The extension alone is enough. Without any codec field, a DTS:X flag or assets field
        // also counts.
        val isDts = codec == "dts" || extension == "dts" || extension == "dtshd" ||
            (codec == null && (probe.field("dtsx") == "1" || probe.field("assets") != null))
        if (!isDts) return null
        return when {
            // DTS:X outranks the HD-MA assets marker.
            probe.field("dtsx") == "1" -> "DTS X"
            probe.field("assets") != null -> "DTS-HD MA"
            else -> "DTS"
        }
    }

    /** Runs the probe matching [ext] on the opened file; "" when it can't be opened or a probe fails. */
    private fun probe(name: String, ext: String, open: () -> ParcelFileDescriptor?): String =
        runCatching {
            // use closes the descriptor once the probe text is built. Any exception from the
            // probes turns the whole result into "".
            open()?.use { pfd ->
                val fd = pfd.fd
                val out = when (ext) {
                    "mka", "mkv" -> {
                        val mkv = GalnorixNative.matroskaProbe(fd)
                        // Matroska DTS gets the DTS:X and Auro probes as well.
                        val extra = if (mkv.field("codec") == "dts") {
                            "\n" + runCatching { GalnorixNative.dtsxProbe(fd, name) }.getOrDefault("") +
                                "\n" + runCatching { GalnorixNative.dtsAuroProbe(fd, name) }.getOrDefault("")
                        } else ""
                        // Per-track audio= lines are always appended for Matroska, which lets
                        // readInner switch to multiTrack.
                        mkv + extra + "\n" + GalnorixNative.matroskaAudioTracks(fd)
                    }
                    "truehd", "ts", "ac3", "thd", "ec3", "eac3", "m2ts" -> GalnorixNative.bitstreamProbe(fd)
                    "mha", "mhas" -> GalnorixNative.mpeghProbe(fd).orEmpty()
                    "m4a", "mp4", "mp4a" -> dolbyOrAuro(pfd, name)
                    "wav", "wave" ->
                        // A DTS stream in a WAV is sniffed as DTS; plain PCM gets the WAV and Auro probes.
                        if ("codec=dts" in GalnorixNative.dtsProbe(fd)) AudioTrackProbe.sniff(pfd, name).probe
                        else GalnorixNative.wavProbe(fd) + "\n" + runCatching { GalnorixNative.wavAuroProbe(fd) }.getOrDefault("")
                    "dsf" -> Dsf.header(pfd).probe
                    "dff", "2ch" -> dsdProbe(pfd, ext)
                    "aob" -> GalnorixNative.mlpProbe(fd, 8)
                    "wv" -> GalnorixNative.wavpackProbe(fd)
                    "alac" -> AudioTrackProbe.sniff(pfd, name).probe
                    "dts", "dtshd" -> runCatching { GalnorixNative.dtsxProbe(fd, name) }.getOrDefault("") + "\n" +
                        runCatching { GalnorixNative.dtsAuroProbe(fd, name) }.getOrDefault("")
                    else -> GalnorixNative.probeFd(fd).let { if (ext == "flac") it + "\n" + runCatching { GalnorixNative.mqaProbe(fd) }.getOrDefault("") else it }
                }
                // The log line flattens the probe text to a single line.
                Log.i("galnorix", "tag $name: ${out.trim().replace("\n", " ")}")
                out
            } ?: ""
        }.getOrDefault("")

    /**
     * M4A/MP4 can hold Dolby, AC-4, AAC, Auro, MPEG-H or DTS; the probes run in that order and
     * the first positive one is returned along with the Dolby probe's output.
     */
    private fun dolbyOrAuro(pfd: ParcelFileDescriptor, name: String): String {
        val fd = pfd.fd
        // The Dolby output is prefixed to every result, so its fields take precedence under
        // field's first-match rule.
        val dolby = runCatching { GalnorixNative.dolbyProbe(fd) }.getOrDefault("")
        if (dolby.field("eac3") == "1" || dolby.field("truehd") == "1") return dolby
        val ac4 = runCatching { GalnorixNative.ac4Probe(fd).orEmpty() }.getOrDefault("")
        if (ac4.field("ac4") == "1") return dolby + "\n" + ac4
        val aac = runCatching { GalnorixNative.aacProbe(fd) }.getOrDefault("")
        if (aac.field("aac") == "1") return dolby + "\n" + aac
        val cx = runCatching { GalnorixNative.auroCxProbe(fd) }.getOrDefault("")
        if (cx.field("auro_cx_detected") == "1") return dolby + "\n" + cx
        val mpegh = runCatching { GalnorixNative.mpeghProbe(fd).orEmpty() }.getOrDefault("")
        if (mpegh.field("mpegh") == "1") return dolby + "\n" + mpegh
        val auro = runCatching { GalnorixNative.auroProbe(fd, name) }.getOrDefault("")
        // A confirmed Auro result also keeps the negative CX output, so its auro_cx_detected line
        // is present but not "1".
        if (auro.field("auro_status") == "confirmed") return dolby + "\n" + cx + "\n" + auro
        val entry = runCatching { GalnorixNative.mp4CodecProbe(fd) }.getOrDefault("")
        // A DTS sample entry or a DTS bitstream is described by the sniffer instead of the Auro
        // probes.
        if (entry.contains("codec=dts")) return dolby + "\n" + AudioTrackProbe.sniff(pfd, name).probe
        val dts = runCatching { GalnorixNative.dtsProbe(fd) }.getOrDefault("")
        if (dts.contains("codec=dts")) return dolby + "\n" + AudioTrackProbe.sniff(pfd, name).probe
        // With nothing positive, all outputs so far are joined and readInner decides from the
        // fields.
        return dolby + "\n" + cx + "\n" + auro + "\n" + dts
    }

    /** Probe text for DSD: a .dff from its DSDIFF header, a raw .2ch as 2-channel DSD64. */
    private fun dsdProbe(pfd: ParcelFileDescriptor, ext: String): String {
        val fd = pfd.fileDescriptor
        // An unknown size becomes 0, which gives a 0 duration.
        val size = runCatching { pfd.statSize }.getOrDefault(0L)
        val header = if (ext == "dff") runCatching {
            // The stream wraps a duplicate descriptor, so closing it leaves the caller's
            // descriptor open.
            ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(fd)).use { Dsdiff.header(it) }
        }.getOrNull() else null
        // An unreadable DSDIFF header yields no probe text and therefore no tags.
        if (ext == "dff" && header == null) return ""
        // A sector-framed stream carries 2016 audio bytes per 2048-byte sector.
        val audio = header?.audioBytes ?: if (sectorFramed(fd)) size / 2048 * 2016 else size
        val rate = header?.rate ?: 2_822_400
        val chans = header?.channels ?: 2
        return buildString {
            append("codec=dsd\n")
            // Rates of 5,644,800 and above are reported as DSD128, anything lower as DSD64.
            append("dsd=").append(if (rate >= 5_644_800) 128 else 64).append('\n')
            append("channels=").append(chans).append('\n')
            append("rate=").append(rate).append('\n')
            // Bytes per second is rate/8 per channel. For example, 2,822,400 Hz stereo gives
            // 705,600 bytes/s, so 70,560,000 bytes last 100 s.
            append("duration=").append(audio / (rate / 8L * chans)).append('\n')
        }
    }

    /** True when the first 2048-byte sector has the framing marker at byte 1 and zeros in bytes 16..31. */
    private fun sectorFramed(fd: FileDescriptor): Boolean {
        val buf = ByteBuffer.allocate(2048)
        val read = runCatching { Os.pread(fd, buf, 0L) }.getOrDefault(0)
        // A short read or a read error means the stream is not sector-framed.
        if (read < 2048) return false
        val head = buf.array()
        return head[1].toInt() == 0x18 && (16 until 32).all { head[it] == 0.toByte() }
    }

    /** Duration in ms: DSF/DFF from their headers, else the probe's fields, else the platform retriever. */
    fun durationMs(context: Context, uri: Uri, name: String): Long {
        val ext = name.substringAfterLast('.', "").lowercase()
        // DSF and DFF skip the probe and take the runtime from their headers.
        if (ext == "dsf") return context.contentResolver.openFileDescriptor(uri, "r")!!
            .use { Dsf.header(it).durationMs }
        if (ext == "dff") return context.contentResolver.openInputStream(uri)!!.use {
            // For example, 70,560,000 bytes, 2 channels and 2,822,400 Hz give 35,280,000 * 8000 /
            // 2,822,400 = 100,000 ms.
            with(checkNotNull(Dsdiff.header(it)) { "Invalid DSDIFF" }) { audioBytes / channels * 8_000 / rate }
        }
        var text = ""
        // text stays "" if the guard doesn't run the lambda, and every later field lookup then
        // misses.
        GalnorixNative.browserProbe { text = probe(name, ext) { context.contentResolver.openFileDescriptor(uri, "r") } }
        text.field("duration_ms")?.toLongOrNull()?.let { if (it > 0) return it }
        // Exact ms from the sample count and rate when the probe reports them.
        val rate = text.field("rate")?.toLongOrNull() ?: 0L
        // The first positive value among these keys, in this order, is used.
        val samples = listOf("total_samples", "total_frames", "samples").firstNotNullOfOrNull {
            text.field(it)?.toLongOrNull()?.takeIf { v -> v > 0 }
        } ?: 0L
        if (rate > 0 && samples > 0)
            // Whole seconds and the remainder are scaled separately, avoiding samples * 1000. For
            // example, 100,000 samples at 44,100 Hz give 2000 + 11,800 * 1000 / 44,100 = 2267 ms.
            return samples / rate * 1000 + samples % rate * 1000 / rate
        // A positive retriever value wins. Otherwise the probe's duration in seconds is scaled to
        // ms, and 0 means unknown.
        return runCatching { MediaMetadataRetriever().use {
            it.setDataSource(context, uri)
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } }.getOrDefault(0L).takeIf { it > 0 } ?: (text.field("duration")?.toLongOrNull() ?: 0L) * 1000
    }

    /** Duration in seconds from the platform retriever, 0 when unknown. */
    private fun durationSeconds(context: Context, uri: Uri): Long =
        runCatching { MediaMetadataRetriever().use {
            it.setDataSource(context, uri)
            (it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0) / 1000
        } }.getOrDefault(0L)

    private fun durationSeconds(file: File): Long =
        runCatching { MediaMetadataRetriever().use {
            it.setDataSource(file.absolutePath)
            (it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0) / 1000
        } }.getOrDefault(0L)

    /**
     * Negative input is clamped to 0, and minutes are not wrapped into hours, so 3725 s reads
     * "62:05".
     */
    private fun clock(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** Value of the first "name=value" line of a probe text. */
    private fun String.field(name: String): String? =
        lineSequence().firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
}
