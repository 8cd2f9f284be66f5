package com.galnorix.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController

class MainActivity : Activity() {

    private lateinit var videoSurface: SurfaceView
    private lateinit var videoFrame: FrameLayout
    private lateinit var playerRoot: FrameLayout
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable { override fun run() { } }
    private var videoAspect = 0f
    private var videoSurfaceBound = false
    private var cueItems: List<MediaItem>? = null
    private var cueIndex = 0
    private var playlistItems = false
    private var playOnOpen = true

    // Looks for cover art beside the file in its SMB share, then in the art folders below it.
    private fun remoteFolderArtwork(uri: Uri): Bitmap? {
        // Any failure, including SMB errors, gives null.
        return runCatching {
            val share = LanShare(
                uri.getQueryParameter("server").orEmpty(),
                uri.getQueryParameter("share").orEmpty(),
                uri.getQueryParameter("user").orEmpty(),
                uri.getQueryParameter("guest").toBoolean()
            )
            val audioPath = uri.getQueryParameter("path").orEmpty().replace('/', '\\')
            // Empty for a file at the share root.
            val folder = audioPath.substringBeforeLast('\\', "")
            SmbSession.open(share.server, share.share, share.guest, share.user, "").use { smb ->
                val listing = smb.list(folder)
                val folders = listing
                    .filter { it.directory && it.name.lowercase() in ART_FOLDERS }
                    .sortedBy { it.name }
                    .map { it.path }
                val folders2 = listOf(folder) + folders
                // Index 0 is the audio file's own folder and reuses its listing; art folders
                // follow in name order, so a lower index means closer to the file. The pick ranks
                // by cover kind, then that index, then shorter name: "front.jpg" in a Scans folder
                // beats "cover.jpg" beside the file, which beats "Scans/cover1.jpg".
                folders2.flatMapIndexed { depth, dir ->
                    val entries = if (depth == 0) listing else smb.list(dir)
                    entries.filter { !it.directory }
                        .filter { it.name.substringAfterLast('.', "").lowercase() in COVER_EXTENSIONS }
                        .mapNotNull { entry -> coverKind(entry.name)?.let { Triple(it, depth, entry) } }
                }
                    .minWithOrNull(compareBy({ it.first }, { it.second }, { it.third.name.length }))
                    ?.let { (_, _, entry) ->
                        contentResolver.openInputStream(RemoteFiles.uri(share, entry.path, entry.size))
                            ?.use { BitmapFactory.decodeStream(it) }
                    }
            }
        }.getOrNull()
    }

    private fun coverKind(name: String): Int? {
        val lower = name.lowercase()
        // Check order sets the rank of mixed names: "front_back.jpg" is 0 and "cover_back.jpg" is
        // 2. Names with no keyword that start with neither "cover" nor "folder" are never used.
        return when {
            "front" in lower -> 0
            BACK_ART.any { it in lower } -> 2
            lower.startsWith("cover") || lower.startsWith("folder") -> 1
            else -> null
        }
    }

    /**
     * Only the first '=' splits, so "a=b=c" under key "a" gives "b=c".
     */
    private fun fieldOf(text: String, key: String): String? =
        text.lineSequence().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    private fun operation(player: MediaController, uri: Uri, type: String) {
        val item = MediaItem.Builder().setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(type.ifBlank { uri.lastPathSegment ?: uri.toString() }).build()
            )
            .build()
        val queue = cueItems
        playlistItems = queue != null
        // A pending cue queue wins over the single item and is used only once; playlistItems
        // records which one was loaded.
        if (queue != null) {
            player.setMediaItems(queue, cueIndex, 0)
            cueItems = null
        } else player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = playOnOpen
        handler.post(ticker)
    }

    private fun showVideo(player: MediaController) {
        // Binds the surface once, and only while the frame fills the player
        if (videoSurfaceBound) return
        // Returns without binding until the frame matches the root and the surface is valid, so a
        // later call can still bind.
        if (videoFrame.width <= 0 || videoFrame.width != playerRoot.width || videoFrame.height != playerRoot.height) return
        val surface = videoSurface.holder.surface
        if (surface == null || !surface.isValid) return
        videoSurfaceBound = true
        player.setVideoSurface(surface)
    }

    private fun fitVideo(size: VideoSize) {
        if (size.width > 0 && size.height > 0) {
            // A zero size keeps the last aspect. For 1920x1080 with square pixels the aspect is
            // about 1.778; a 1000x1000 frame gives 1000x562, while a 1000x500 frame overflows and
            // becomes 888x500.
            videoAspect = size.width * size.pixelWidthHeightRatio / size.height
        }
        val aspect = videoAspect
        if (aspect <= 0f) return
        val width = videoFrame.width
        val height = videoFrame.height
        if (width <= 0 || height <= 0) return
        // Fit the video inside the frame, keeping its aspect.
        var surfaceWidth = width
        var surfaceHeight = (width / aspect).toInt()
        if (surfaceHeight > height) {
            surfaceHeight = height
            surfaceWidth = (height * aspect).toInt()
        }
        val lp = videoSurface.layoutParams
        // Setting layout params requests a new layout, so unchanged sizes are skipped.
        if (lp.width == surfaceWidth && lp.height == surfaceHeight) return
        videoSurface.layoutParams = FrameLayout.LayoutParams(surfaceWidth, surfaceHeight, Gravity.CENTER)
    }

    private fun outputDevices(): String =
        getSystemService(AudioManager::class.java)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .let { devices ->
                if (devices.isEmpty()) "outputs: none"
                else devices.joinToString("\n") { "out type=${it.type} name=${it.productName} enc=[${it.encodings.joinToString(",")}]" }
            }

    private fun stateName(state: Int) = when (state) {
        Player.STATE_IDLE -> "idle"
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "ended"
        else -> "?"
    }

    private fun clock(ms: Long): String {
        // Negative times show as 0:00; minutes never roll into hours, so 3,725,000 ms is "62:05".
        val s = if (ms > 0) ms / 1000 else 0L
        return "%d:%02d".format(s / 60, s % 60)
    }

    companion object {
        /** Image file extensions that can hold cover art. */
        private val COVER_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")
        private val ART_FOLDERS = setOf("art", "artwork", "cover", "covers", "scan", "scans", "pics")
        private val BACK_ART = listOf("back", "rear", "inlay", "inside", "booklet", "tray", "disc")
    }
    private data class EncodeProfile(val codec: String, val layout: String, val bitrate: Int, val path: String)
}
