/*
 * Turns the files of a disc image into an album of one or more playable programmes, each a single
 * file with chapter start times and titles. read tries SACD first, then Blu-ray, then DVD-Audio
 * AOB sets; sacd can also be called on its own. When every title of a programme was generated from
 * a file name, named swaps in caller-supplied track names. Album.uri packs programmes, chapters
 * and labels into URI query parameters, and selected, labels, chapterStarts and chapterTitles read
 * them back, so both sides must keep the same parameter names.
 */
package com.galnorix.player

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.util.Locale

/** Builds album programmes from SACD, Blu-ray or DVD-Audio disc images, optionally replacing generic native titles. */
internal object DiscAlbum {
    /**
     * starts holds chapter offsets in milliseconds for every chapter after the first, so titles is
     * expected to have one more entry than starts.
     */
    data class Program(
        val file: IsoFile,
        val starts: LongArray,
        val titles: List<String>,
        val label: String,
    )
    data class Album(val title: String, val programs: List<Program>) {
        /**
         * Takes the first programme's length, so an Album with no programmes throws here.
         */
        val durationMs: Long get() = programs.first().file.durationMs
        fun uri(image: Uri): Uri = programs.map { program ->
            val builder = IsoFiles.uri(image, program.file).buildUpon()
                .appendQueryParameter("disc_album", title)
                .appendQueryParameter("audio_label", program.label)
            // The first chapter gets "0" and chapter i gets starts[i - 1], so chapter_ms always
            // runs one ahead of starts; chapterStarts drops that leading value again.
            program.titles.forEachIndexed { index, name ->
                builder.appendQueryParameter("chapter_ms",
                    if (index == 0) "0" else program.starts[index - 1].toString())
                builder.appendQueryParameter("chapter_title", name)
            }
            builder.build()
        }.let { variants ->
            val builder = variants.first().buildUpon()
            // Every variant, including the first, is listed again so selected can pick any of them
            // by index.
            if (variants.size > 1) variants.forEach { builder.appendQueryParameter("audio_variant", it.toString()) }
            builder.build()
        }
    }

    @Throws(FileNotFoundException::class)
    fun read(context: Context, image: Uri, files: List<IsoFile>, fallback: String,
             names: List<String>? = null): Album? {
        // An SACD result wins over everything else; Blu-ray and DVD-Audio are only tried when
        // there are no .sacd files.
        sacd(files, fallback)?.named(names)?.let { return it }
        if (Bluray.isDisc(files)) {
            val programs = Bluray.titles(files) { file, offset, size ->
                IsoImage.read(context, image, file, offset, size)
            }.filter { it.files.size == 1 }.map { title ->
                Program(title.files.single().copy(durationMs = title.durationMs), title.starts,
                    (0..title.starts.size).map { "${title.files.single().name} · ${it + 1}" },
                    "Blu-ray ${title.playlist.substringBeforeLast('.')}").named(names)
            }
            return if (programs.isNotEmpty()) Album(fallback, programs) else null
        }
        // Keeps ATS_n_k.AOB parts with k of 1 or more and groups them per title set by the path
        // before the last underscore; the sorted map orders the sets by that key.
        val groups = files.filter { it.extension == "aob" && "ATS_\\d+_[1-9]\\d*\\.AOB".toRegex(RegexOption.IGNORE_CASE).matches(it.name) }
            .groupBy { it.path.substringBeforeLast('_').uppercase(Locale.ROOT) }.toSortedMap().values
        val programs = groups.mapNotNull { group ->
            val ordered = group.sortedBy { it.name.substringBeforeLast('.').substringAfterLast('_').toInt() }
            val base = ordered.first()
            val audio = base.copy(extents = ordered.flatMap { it.extents })
            val info = DvdAudio.index(context, image, files, audio)
            if (info.durationMs > 0) {
                val opens = ordered.map { DvdAudio.startMs(context, image, it) }
                val track = audio.copy(durationMs = info.durationMs)
                Program(track, info.starts,
                    (0..info.starts.size).map { index ->
                        val chapterStart = opens.first() + if (index == 0) 0L else info.starts[index - 1]
                        // Picks the last part that opened at or before the chapter start, using
                        // the first part if none did, and takes the title from that part.
                        val file = ordered[opens.indexOfLast { it <= chapterStart }.coerceAtLeast(0)]
                        file.title?.takeIf(String::isNotBlank) ?: "${file.name} · ${index + 1}"
                    }, "DVD-Audio ${base.name.substringBeforeLast('_')}").named(names)
            } else {
                // Without an index, each part's length comes from its own metadata or from the
                // "duration=" line of mlpProbe, multiplied by 1,000; a missing or unparsable line
                // gives 0.
                val durations = ordered.map { file ->
                    if (file.durationMs > 0) file.durationMs else
                        context.contentResolver.openFileDescriptor(IsoFiles.uri(image, file), "r")?.use {
                            GalnorixNative.mlpProbe(it.fd, 300)
                        }.orEmpty().lineSequence().firstOrNull { it.startsWith("duration=") }
                            ?.substringAfter('=')?.toLongOrNull()?.times(1_000) ?: 0L
                }
                if (durations.any { it <= 0 }) throw IllegalArgumentException("DVD-Audio track durations are unavailable")
                // Cumulative sums give chapter starts: durations 60000, 90000, 30000 fold to 0,
                // 60000, 150000, 180000, and dropping both ends leaves 60000 and 150000.
                val starts = durations.runningFold(0L, Long::plus).drop(1).dropLast(1).toLongArray()
                Program(audio.copy(durationMs = durations.sum()), starts,
                    ordered.map { it.title?.takeIf(String::isNotBlank) ?: it.name },
                    "DVD-Audio").named(names)
            }
        }
        if (programs.isEmpty()) return null
        val albumTitle = files.firstNotNullOfOrNull { it.album?.takeIf(String::isNotBlank) } ?: fallback
        return Album(albumTitle, programs)
    }

    fun sacd(files: List<IsoFile>, fallback: String, names: List<String>? = null): Album? {
        val groups = files.filter { it.extension == "sacd" }.groupBy { it.sacdChannels }.toSortedMap()
        val programs = groups.map { (channels, tracks) ->
            val ordered = tracks.sortedBy { it.sacdStartFrame }
            val first = ordered.first()
            // Every track needs a non-negative start frame, a positive duration and the same
            // sector size as the first, or require throws.
            require(ordered.all { it.sacdStartFrame >= 0 && it.durationMs > 0 && it.sacdSectorSize == first.sacdSectorSize })
            val start = first.extents.first().offset
            val end = ordered.maxOf { track -> track.extents.maxOf { it.offset + it.size } }
            // Start frames count at 75 per second: a last track at frame 7500 from frame 0 adds
            // 100,000 ms before its own length.
            val duration = (ordered.last().sacdStartFrame - first.sacdStartFrame) * 1_000 / 75 +
                ordered.last().durationMs
            // The programme is one span from the first track's first extent to the furthest extent
            // end among the tracks.
            val file = first.copy(path = first.path.removeSuffix(first.name) + "ALBUM.sacd", extents = listOf(IsoExtent(start, end - start)),
                durationMs = duration)
            val starts = ordered.drop(1).map { (it.sacdStartFrame - first.sacdStartFrame) * 1_000 / 75 }
                .toLongArray()
            val titles = ordered.map { it.title?.takeIf(String::isNotBlank) ?: it.name }
            Program(file, starts, titles, if (channels == 2) "Stereo · 2.0" else "Multichannel · ${channelLabel(channels)}").named(names)
        }
        if (programs.isEmpty()) return null
        return Album(files.firstNotNullOfOrNull { it.album?.takeIf(String::isNotBlank) } ?: fallback, programs)
    }

    private fun Album.named(tracks: List<String>?) =
        if (tracks.isNullOrEmpty()) this else copy(programs = programs.map { it.named(tracks) })

    private fun Program.named(tracks: List<String>?): Program {
        // Any title that looks real keeps the programme unchanged.
        if (tracks.isNullOrEmpty() || titles.any { !it.generated() }) return this
        val terminalDuration = file.durationMs - (starts.lastOrNull() ?: 0)
        // A final chapter of at most 5,000 ms may be left out: 5 titles, 4 names, a 300,000 ms
        // file and a last start of 297,000 give 3,000 ms, so the last start is dropped and the 4
        // names are used.
        val omitsTerminal = tracks.size == titles.size - 1 && terminalDuration in 0..5_000
        if (tracks.size != titles.size - if (omitsTerminal) 1 else 0) return this
        return if (omitsTerminal) copy(starts = starts.toList().dropLast(1).toLongArray(), titles = tracks) else copy(titles = tracks)
    }

    /**
     * A title counts as generated when it ends in " · " plus a number or has an aob, 2ch or sacd
     * extension.
     */
    private fun String.generated(): Boolean =
        substringAfterLast(" · ", "").toIntOrNull() != null ||
            substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("aob", "2ch", "sacd")

    fun selected(uri: Uri, index: Int): Uri {
        val variants = uri.getQueryParameters("audio_variant")
        if (variants.isEmpty()) return uri
        // An index out of range falls back to the first variant.
        val selected = Uri.parse(variants.getOrElse(index) { variants.first() })
        require(selected.authority == IsoFiles.AUTHORITY) { "Invalid disc programme" }
        return selected
    }

    fun labels(uri: Uri): List<String> = uri.getQueryParameters("audio_variant")
        .map { Uri.parse(it).getQueryParameter("audio_label").orEmpty() }

    /**
     * Drops the "0" that Album.uri writes for the first chapter; a non-numeric value makes toLong
     * throw.
     */
    fun chapterStarts(uri: Uri): LongArray = uri.getQueryParameters("chapter_ms")
        .drop(1)
        .map(String::toLong)
        .toLongArray()

    fun chapterTitles(uri: Uri): List<String> = uri.getQueryParameters("chapter_title")
}
