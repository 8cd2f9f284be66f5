package com.galnorix.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import java.io.File

// Excerpt of MainActivity: this part holds the track navigation, the file and cue-sheet
// opening flow, and the chapter lookup. Members used here but declared in other parts:
//   private fun updateBufferingPulse(buffering: Boolean)
//   private fun loadArtwork(uri: Uri, label: String)
//   private fun operation(controller: MediaController, uri: Uri, label: String)
class MainActivity : Activity() {
    var controller: MediaController? = null
    private lateinit var playerRoot: FrameLayout
    private var loadingView: FrameLayout? = null
    private lateinit var status: TextView
    private lateinit var seekBar: SeekBar
    private var cueItems: List<MediaItem>? = null
    private var cueIndex = 0
    private var fileItems: List<MediaItem> = emptyList()
    private var playOnOpen = true
    var chapters = LongArray(0)
    private var titles = arrayOf<String>()
    private var album: String? = null
    private var shownTrack: String? = null
    private var shownDiscProgram: Uri? = null
    private var openGeneration = 0
    private var pending: Uri? = null
    private var lastOpen: (() -> ParcelFileDescriptor?)? = null
    private var opening = false
    private var sawBuffering = false
    private val handler: Handler
    private val ticker: Runnable

    /**
     * With chapters, steps move between chapter starts inside the file. Past the first or last
     * chapter, or when the file has ended, they move to the adjacent playlist item or sibling
     * file.
     */
    private fun navigateTrack(direction: Int, fileEnded: Boolean) {
        val current = controller
        if (current == null) return
        if (!fileEnded && chapters.isNotEmpty()) {
            // Counts the chapter starts already passed. With chapters [60000, 120000] at 90000 ms,
            // the count is 1. Forward gives 2, which equals size, so it seeks to 120000. Back
            // gives 0, which seeks to 0.
            val index = chapters.count { current.currentPosition >= it } + direction
            if (index in chapters.indices) return current.seekTo(if (index == 0) 0 else chapters[index - 1])
            if (index == chapters.size) return current.seekTo(chapters[index - 1])
        }
        val next = current.currentMediaItemIndex + direction
        // Playlist items in the controller take priority over sibling files on disk.
        if (next in 0 until current.mediaItemCount) return current.seekTo(next, 0)
        val uri = current.currentMediaItem?.localConfiguration?.uri ?: return
        // A file that ended naturally always opens the next one playing.
        val playing = fileEnded || current.playWhenReady
        // Bumping the generation makes any earlier open or navigation drop its result when it
        // lands on the UI thread.
        val generation = ++openGeneration
        val siblings = fileItems
        Thread {
            val item = runCatching {
                // Without a file list from the browser, only plain file URIs without a disc_album
                // parameter list their folder. Files are sorted by name, and iso and cue files are
                // left out.
                val files = siblings.ifEmpty {
                    if (uri.scheme == "file" && uri.getQueryParameter("disc_album") == null)
                        File(checkNotNull(uri.path)).parentFile?.listFiles().orEmpty().filter {
                            it.isFile && it.extension.lowercase() in FileBrowserActivity.MEDIA_EXTENSIONS && it.extension.lowercase() !in setOf("iso", "cue")
                        }.sortedBy { it.name }.map {
                            MediaItem.Builder().setUri(Uri.fromFile(it)).setMediaMetadata(MediaMetadata.Builder().setTitle(it.name).build()).build()
                        }
                    else emptyList()
                }
                // Null when the URI is not in the list or the step runs off either end.
                val adjacent = files.indexOfFirst { it.localConfiguration?.uri == uri }.takeIf { it >= 0 }?.let { files.getOrNull(it + direction) }
                adjacent?.let {
                    FileBrowserActivity.selection(this, it.localConfiguration!!.uri, it.mediaMetadata.title.toString()).apply {
                        putStringArrayListExtra("files", ArrayList(files.map { file -> file.localConfiguration!!.uri.toString() }))
                        putStringArrayListExtra("file_names", ArrayList(files.map { file -> file.mediaMetadata.title.toString() }))
                        putExtra("play_on_open", playing)
                    }
                }
            }
            item.onSuccess { selected -> runOnUiThread {
                if (generation == openGeneration && !isDestroyed && !isFinishing) when {
                    selected != null -> onActivityResult(1, Activity.RESULT_OK, selected)
                    // Stepping back from the first file restarts the current one instead.
                    direction < 0 -> current.seekTo(0)
                }
            } }
            item.exceptionOrNull()?.let { err ->
                runOnUiThread { if (generation == openGeneration && !isDestroyed) Toast.makeText(this, err.message, Toast.LENGTH_SHORT).show() }
            }
        }.apply { isDaemon = true; name = "galnorix-next-track"; start() }
    }

    private fun pickFile() {
        startActivityForResult(Intent(this, FileBrowserActivity::class.java), 1)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 shows the player again even when the pick is cancelled.
        if (requestCode == 1) playerRoot.visibility = View.VISIBLE
        // Reads as resultCode != RESULT_OK || (requestCode != 1 && requestCode != 2).
        if (resultCode != RESULT_OK || requestCode != 1 && requestCode != 2) return
        val uri = data?.data ?: return
        val name = data.getStringExtra("name") ?: uri.toString()
        cueItems = data.getParcelableArrayListExtra<Bundle>("cue_items")?.map(MediaItem::fromBundle)
        cueIndex = data.getIntExtra("cue_index", 0)
        val names = data.getStringArrayListExtra("file_names").orEmpty()
        fileItems = data.getStringArrayListExtra("files").orEmpty().mapIndexed { index, item ->
            MediaItem.Builder().setUri(item).setMediaMetadata(MediaMetadata.Builder().setTitle(names.getOrNull(index) ?: Uri.parse(item).lastPathSegment).build()).build()
        }
        playOnOpen = data.getBooleanExtra("play_on_open", true)
        chapters = data.getLongArrayExtra("chapters") ?: LongArray(0)
        titles = data.getStringArrayExtra("titles") ?: arrayOf()
        album = data.getStringExtra("album")
        // Clearing these makes the next update redraw the track and disc labels.
        shownTrack = null
        shownDiscProgram = null
        if (::seekBar.isInitialized) seekBar.invalidate()
        openMedia(uri, name) { contentResolver.openFileDescriptor(uri, "r") }
    }

    private fun openMedia(uri: Uri, label: String, reopen: () -> ParcelFileDescriptor?) {
        val generation = ++openGeneration
        controller?.pause()
        pending = null
        lastOpen = reopen
        handler.removeCallbacks(ticker)
        status.text = "loading $label"
        opening = true
        updateBufferingPulse(true)
        sawBuffering = false
        loadingView?.visibility = View.VISIBLE
        // Cue tracks supplied by the picker skip the cue sheet search.
        if (cueItems != null) return play(uri, label)

        // Look for a cue sheet off the UI thread.
        Thread {
            val cue = runCatching { CueSheet.find(this, uri) }.getOrNull()
            runOnUiThread {
                // A newer open or a closing activity discards this lookup.
                if (generation == openGeneration && !isDestroyed && !isFinishing) {
                    if (cue != null) {
                        cueItems = cue.first
                        cueIndex = cue.second
                        // A found cue sheet replaces any chapter data from the picker.
                        chapters = LongArray(0)
                        titles = arrayOf()
                        album = null
                        shownTrack = null
                    }
                    play(uri, label)
                }
            }
        }.apply { isDaemon = true; name = "galnorix-cue"; start() }
}

    private fun play(uri: Uri, label: String) {
        loadArtwork(uri, label)
        controller?.let { operation(it, uri, label) } ?: run {
            // With no controller yet, the URI is kept in pending and the ticker is posted.
            pending = uri
            handler.post(ticker)
        }
}

    /**
     * Returns the number of chapter starts at or before the position, capped at the last title
     * index. With no titles it returns -1.
     */
    private fun trackAt(positionMs: Long): Int {
        var index = 0
        while (index < chapters.size && positionMs >= chapters[index]) index++
        return index.coerceAtMost(titles.size - 1)
    }

}
