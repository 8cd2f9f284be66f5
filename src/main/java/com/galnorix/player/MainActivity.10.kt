package com.galnorix.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController
import java.io.File

// This file shows one part of the MainActivity class. The part covers loading cover art and
// track details for a playing source: a background thread reads tags and embedded pictures,
// then hands the results to the UI and may start a online lookup.
// Members used here but declared in other parts of the class:
//   private fun artistLine(performer: String?, albumName: String?): String
//   private fun releaseDate(year: String?, date: String?): String
//   private fun yearLine(date: String?, encoded: String?): String
//   private fun cleanName(value: String): String
//   private fun folderArtwork(folder: File?): Bitmap?
//   private fun remoteFolderArtwork(uri: Uri): Bitmap?
//   private fun fieldOf(text: String, key: String): String?
//   private fun fitVideo(size: VideoSize)
//   lookupDiscogs, the online lookup run on its own thread
class MainActivity : Activity() {

    private lateinit var artwork: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var sourceLabel: TextView
    private lateinit var titleView: TextView
    private lateinit var artistView: TextView
    private lateinit var yearView: TextView

    private var artworkGeneration = 0

    private var videoAspect = 0f

    internal var controller: MediaController? = null

    private var cueItems: List<MediaItem>? = null
    private var cueIndex = 0
    private var titles: Array<String> = emptyArray()

    private var album: String? = null

    private var shownTrack: String? = null
    private var albumLine = ""
    private var albumYear = ""

    private fun showArtwork(
        label: String,
        source: Uri,
        encoded: String?,
        videoWidth: Int,
        videoHeight: Int,
        picture: Bitmap?,
        track: String?,
        performer: String?,
        album: String?,
        date: String?,
    ) {
        // An 8x8 copy, stretched with filtering, serves as the blurred backdrop.
        val blurred = picture?.let { Bitmap.createScaledBitmap(it, 8, 8, true) }
        artwork.setImageBitmap(picture)
        backdrop.setImageBitmap(blurred)
        (backdrop.drawable as? BitmapDrawable)?.setFilterBitmap(true)

        // Only the last dot is cut: "/music/a.b.flac" gives "a.b".
        val name = File(label).name.substringBeforeLast('.')
        val isoName = source.getQueryParameter("iso")?.let { File(it).name }
        // Tracks inside an image show both names, e.g. "disc.iso + 01".
        val fileless = if (isoName == null) name else "$isoName + $name"
        val tag = track?.takeIf(String::isNotBlank)
        // Title precedence: non-blank tag, first non-blank entry of titles, cleaned name, raw
        // name.
        val header = tag
            ?: titles.firstOrNull()?.takeIf { it.isNotBlank() }
            ?: cleanName(fileless).ifBlank { fileless }

        titleView.text = header
        shownTrack = header
        albumLine = artistLine(performer, album)
        artistView.text = albumLine
        albumYear = yearLine(date, encoded)
        yearView.text = albumYear
        yearView.isVisible = albumYear.isNotEmpty()
        // The video is refitted only when both dimensions are positive.
        if (videoWidth > 0 && videoHeight > 0) fitVideo(VideoSize(videoWidth, videoHeight))
    }

    private fun loadArtwork(video: Uri, path: String) {
        // Each load bumps the counter, so a background result whose captured generation no longer
        // matches belongs to an older source and is dropped.
        val generation = ++artworkGeneration
        // Cleared before the background read so the previous source's picture and names never
        // linger on the new one.
        videoAspect = 0f
        artwork.setImageDrawable(null)
        backdrop.setImageDrawable(null)
        sourceLabel.text = if (video.authority == "$packageName.remote") "LAN" else "Файлы устройства"
        titleView.text = File(path).name
        albumLine = ""
        albumYear = ""
        artistView.text = ""
        yearView.text = ""
        yearView.isVisible = false

        // The name whose extension decides how the source is read.
        val displayName = if (video.authority == "com.galnorix.player.iso") {
            video.getQueryParameter("name") ?: path
        } else {
            video.getQueryParameter("disc_album")?.let { video.getQueryParameter("path") ?: video.path }
                ?: path
        }
        // With no dot the extension is "", so the source is read normally rather than raw.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        // These formats skip MediaMetadataRetriever entirely; of them only "dsf" gets tags, read
        // via Dsf.
        val rawOnly = extension in setOf("dff", "dsf", "sacd", "2ch", "aob", "wv")
        // Backslashes become slashes so both path styles yield the parent folder, e.g.
        // "D:\\Rips\\Album\\01.flac" gives "Album".
        val discFolder = (video.getQueryParameter("iso") ?: video.getQueryParameter("path") ?: video.path)
            ?.let { File(it.replace('\\', '/')).parentFile?.name }
        val discAlbum = video.getQueryParameter("disc_album") ?: album
        val albumName = discAlbum ?: discFolder
        val trackHint = File(displayName.replace('\\', '/')).name
        // Tags known before the file is read: the cue entry, else the controller's item for this Uri.
        val metadata = cueItems?.getOrNull(cueIndex)?.mediaMetadata
            ?: controller?.currentMediaItem
                ?.takeIf { it.localConfiguration?.uri == video }
                ?.mediaMetadata

        Thread {
            var picture: Bitmap? = null
            var title: String? = null
            // Seeded from the cue or controller item; file tags below replace it only when
            // non-blank.
            var performer: String? = metadata?.artist?.toString()
            var date: String? = null
            var album = metadata?.albumTitle?.toString()
            var embeddedWidth = 0
            var embeddedHeight = 0
            val retriever = MediaMetadataRetriever()
            try {
                if (!rawOnly) {
                    retriever.setDataSource(this, video)
                    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    // Precedence: artist tag, then album artist, then the seeded performer.
                    performer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        ?.takeIf(String::isNotBlank)
                        ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                            ?.takeIf(String::isNotBlank)
                        ?: performer
                    date = releaseDate(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE),
                    )
                    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                        ?.takeIf(String::isNotBlank) ?: album
                    embeddedWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                    embeddedHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                    picture = retriever.embeddedPicture
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } else if (extension == "dsf") {
                    contentResolver.openFileDescriptor(video, "r")?.use { descriptor ->
                        Dsf.tags(descriptor)
                    }?.let { tags ->
                        title = tags.title
                        performer = tags.artist?.takeIf(String::isNotBlank) ?: performer
                        album = tags.album?.takeIf(String::isNotBlank) ?: album
                        date = tags.year
                    }
                }
            } catch (e: Exception) {
                // Unreadable file: the name alone has to do.
            } finally {
                // Runs on success and failure alike, so the retriever is always released.
                retriever.release()
            }
            // Codec probe only for the MP4 family.
            val codec = when (extension) {
                "mp4", "m4a", "m4b", "m4p", "mov", "3gp" -> runCatching {
                    // Any failure in the probe leaves codec null instead of ending the thread.
                    contentResolver.openFileDescriptor(video, "r")
                        ?.use { fieldOf(GalnorixNative.mp4CodecProbe(it.fd), "encoded") }
                }.getOrNull()
                else -> null
            }
            // Folder artwork is tried only when no embedded picture was decoded.
            if (picture == null) {
                val folder = video.getQueryParameter("iso")?.let(::File)
                    ?: video.path?.let(::File)
                val source = video.getQueryParameter("source")?.let(Uri::parse) ?: video
                // Remote sources are resolved through the remote folder lookup, local ones through
                // the parent of the iso or file path.
                picture = if (source.authority == "com.galnorix.player.remote") {
                    remoteFolderArtwork(source)
                } else {
                    folderArtwork(folder?.parentFile)
                }
            }
            runOnUiThread {
                // A newer loadArtwork call has started since this thread began, so these results
                // are stale and must not overwrite its UI.
                if (generation != artworkGeneration) return@runOnUiThread
                showArtwork(
                    path, video, codec, embeddedWidth, embeddedHeight,
                    picture, title, performer, album ?: discAlbum, date,
                )
            }
            // Online lookup only for non-video sources lacking a picture or names.
            val needArt = picture == null
            // Names count as missing when no album is known from tags or the disc, or no performer
            // is known.
            val needNames = (album.isNullOrBlank() && discAlbum.isNullOrBlank()) || performer.isNullOrBlank()
            // Zero width and height mean no video size was reported, which is what limits the
            // lookup to non-video sources.
            if (Discogs.supports(trackHint) && embeddedWidth == 0 && embeddedHeight == 0 &&
                Discogs.enabled(this) && (needArt || needNames)
            ) {
                Thread {
                    // Receives the same generation as the UI callback above.
                    lookupDiscogs(
                        album, albumName, video, trackHint, picture, title, performer, discAlbum,
                        date, generation, path, codec, embeddedWidth, embeddedHeight,
                    )
                }.apply { isDaemon = true; name = "galnorix-discogs" }.start()
            }
        }.start()
    }
}
