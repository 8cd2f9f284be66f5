package com.galnorix.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref

class MainActivity : Activity() {
    private var artworkGeneration = 0

    // Shows the artwork read from the file itself; results of an older load are dropped.
    private fun showTaggedArtwork(
        generation: Int,
        image: Ref.ObjectRef<Bitmap?>,
        title: Ref.ObjectRef<String?>,
        artist: Ref.ObjectRef<String?>,
        albumTag: Ref.ObjectRef<String?>,
        currentAlbum: String?,
        released: Ref.ObjectRef<String?>,
        label: String,
        uri: Uri,
        encoded: Ref.ObjectRef<String?>,
        videoWidth: Ref.IntRef,
        videoHeight: Ref.IntRef
    ) {
        if (generation == artworkGeneration && !isFinishing && !isDestroyed) {
            showArtwork(label, uri, encoded, videoWidth, videoHeight, image.element, title.element, artist.element, albumTag.element ?: currentAlbum, released.element)
        }
    }

    // Runs off the UI thread: looks up a Discogs release and fills whatever the tags left blank.
    // The filename hint is only used as a track hint when neither the tags nor the URI name an album.
    private fun lookupDiscogsArtwork(
        albumTag: Ref.ObjectRef<String?>,
        albumHint: String,
        uri: Uri,
        trackHint: String?,
        image: Ref.ObjectRef<Bitmap?>,
        title: Ref.ObjectRef<String?>,
        artist: Ref.ObjectRef<String?>,
        currentAlbum: String?,
        released: Ref.ObjectRef<String?>,
        generation: Int,
        label: String,
        encoded: Ref.ObjectRef<String?>,
        videoWidth: Ref.IntRef,
        videoHeight: Ref.IntRef
    ) {
        val taggedAlbum = albumTag.element?.takeIf { it.isNotBlank() }
        // With artist "A" and album tag "B" the query is "A B". A blank artist is left out, and
        // with no album tag the hint is used instead.
        val query = taggedAlbum?.let { listOfNotNull(artist.element?.takeIf { name -> name.isNotBlank() }, it).joinToString(" ") } ?: albumHint
        // The track hint is passed only when neither the album tag nor a disc_album URI parameter
        // names an album.
        val release = Discogs.lookup(this, query, if (taggedAlbum == null && uri.getQueryParameter("disc_album") == null) trackHint else null)
        if (release != null) {
            // Values read from the file always win. Discogs.cover is only called when the file had
            // no image.
            val cover = image.element ?: Discogs.cover(this, release)
            val track = title.element?.takeIf { it.isNotBlank() } ?: Discogs.trackTitle(release, trackHint)
            val performer = artist.element?.takeIf { it.isNotBlank() } ?: release.artists.takeIf { it.isNotBlank() }
            // The album name falls back to currentAlbum before the release title.
            val albumName = albumTag.element?.takeIf { it.isNotBlank() }
                ?: currentAlbum?.takeIf { it.isNotBlank() }
                ?: release.title.takeIf { it.isNotBlank() }
            val year = released.element?.takeIf { it.isNotBlank() } ?: release.year.takeIf { it.isNotBlank() }
            runOnUiThread {
                // The activity field may have moved on while the lookup ran, so a result whose
                // generation no longer matches artworkGeneration is dropped. Nothing is shown once
                // the activity is finishing or destroyed.
                if (generation == artworkGeneration && !isFinishing && !isDestroyed) {
                    showArtwork(label, uri, encoded, videoWidth, videoHeight, cover, track, performer, albumName, year)
                }
            }
        }
    }

    // "Artist - Album", the artist alone, or just the cleaned album when no artist is known.
    private fun artistLine(artist: String?, albumName: String?): String {
        val album = cleanName(albumName)
        return when {
            !artist.isNullOrBlank() && album.isNotEmpty() -> "$artist - $album"
            !artist.isNullOrBlank() -> artist
            else -> album
        }
    }

    // Prefers the year; otherwise the tag date, unless it is the 1904-01-01 zero date.
    private fun releaseDate(year: String?, date: String?): String? {
        if (!year.isNullOrBlank()) return year
        return date?.takeIf { !it.startsWith("19040101") && !it.startsWith("1904-01-01") }
    }

    // Shows the release year, followed by the encoded year in parentheses when that differs.
    // If only one of them is a valid year, that one is shown alone.
    private fun yearLine(year: String?, encodedBy: String?): String {
        // Only a leading four-digit run counts, so "2001-05-03" gives "2001" and "03/2001" gives
        // nothing. With an encoded "2003" the line reads "2001 (2003)".
        val releaseYear = year?.trim().orEmpty().take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty()
        val encodedYear = encodedBy?.trim()?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
        return when {
            releaseYear.isEmpty() -> encodedYear.orEmpty()
            encodedYear == null || encodedYear == releaseYear -> releaseYear
            else -> "$releaseYear ($encodedYear)"
        }
    }

    // Drops bracketed parts holding digits or '+', collapses whitespace and trims separators.
    private fun cleanName(name: String?): String {
        if (name == null) return ""
        // "Album (Remastered 2011)" becomes "Album", but "(Deluxe)" stays because it has no digit
        // or '+'.
        return name.replace(ALBUM_NOISE) { if (it.value.any(Char::isDigit) || '+' in it.value) " " else it.value }
            .replace(Regex("\\s+"), " ")
            .trim(' ', ',', ';', ':', '-')
    }

    // Picks the best cover image from the folder or its art subfolders: by cover kind first,
    // then folder order, then the shortest file name.
    private fun folderArtwork(folder: File?): Bitmap? = folder?.let { dir ->
        val files = dir.listFiles() ?: emptyArray()
        val subfolders = files.filter { it.isDirectory && it.name.lowercase() in ART_FOLDERS }
        val candidates = listOf(dir) + subfolders.sortedBy { it.name.lowercase() }
        // Rank 0 is the folder itself and art subfolders follow alphabetically. Files for which
        // coverKind returns null are skipped, and the lowest kind wins.
        candidates.flatMapIndexed { folderRank, candidate ->
            (candidate.listFiles() ?: emptyArray())
                .filter { it.isFile && it.extension.lowercase() in COVER_EXTENSIONS }
                .mapNotNull { coverKind(it.name)?.let { kind -> Triple(kind, folderRank, it) } }
        }.minWithOrNull(compareBy({ it.first }, { it.second }, { it.third.name.length }))
            ?.let { runCatching { BitmapFactory.decodeFile(it.third.absolutePath) }.getOrNull() }
    }

    private companion object {
        val COVER_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")
        /**
         * Matches parentheses with at most one nested pair, or square brackets without nesting.
         */
        private val ALBUM_NOISE = Regex("""\([^()]*(?:\([^()]*\)[^()]*)*\)|\[[^\[\]]*\]""")
        private val ART_FOLDERS = setOf("art", "artwork", "cover", "covers", "scan", "scans", "pics")
    }

}
