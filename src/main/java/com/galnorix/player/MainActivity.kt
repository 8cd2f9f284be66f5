/*
 * Runs a full-screen media player built entirely in code. It connects asynchronously to a
 * MediaController for PlaybackService, opens files returned by FileBrowserActivity or named by a
 * "path" intent extra, and shows playback state through a ticker that reposts itself on the main
 * handler. An open goes openMedia → (cue-sheet search on a worker thread) → play → startPlayback;
 * when no controller exists yet, the Uri waits in pending until connectController finishes. Tags
 * and artwork load on background threads, with an optional Discogs lookup, and are applied only if
 * their generation counter is still current; openGeneration does the same job for opens and track
 * navigation. layoutPlayer places every overlay by hand for three arrangements (video, landscape
 * audio, portrait audio) and runs again whenever sizes, the video flag or control visibility
 * change.
 */
package com.galnorix.player

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.io.File
import java.util.Locale

/**
 * Extends the platform Activity rather than an AndroidX one, so picking a file goes through
 * startActivityForResult/onActivityResult and back handling goes through onBackPressed directly.
 */
class MainActivity : Activity() {

    /**
     * The ticker and hideUi are posted here, so they run on the UI thread and removeCallbacks on
     * the same Runnable instance can cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var status: TextView
    private lateinit var sourceLabel: TextView
    private lateinit var nowPlaying: TextView
    private lateinit var playerRoot: FrameLayout
    private lateinit var videoFrame: FrameLayout
    private lateinit var videoSurface: SurfaceView
    private lateinit var loadingView: FrameLayout
    private lateinit var backdrop: ImageView
    private lateinit var objectScene: ObjectSceneView
    private lateinit var backdropShade: View
    private lateinit var screenDimmer: ScreenDimmer

    private lateinit var titleView: TextView
    private lateinit var yearView: TextView
    private lateinit var artistView: TextView
    private lateinit var artwork: ImageView

    private lateinit var elapsed: TextView
    private lateinit var total: TextView
    private lateinit var seekBar: SeekBar

    private lateinit var trackInfo: LinearLayout
    private lateinit var formatFooter: LinearLayout
    private lateinit var sourceRow: LinearLayout

    private lateinit var controls: LinearLayout
    private lateinit var timeRow: LinearLayout
    private lateinit var transport: LinearLayout
    private lateinit var toolbar: LinearLayout

    private lateinit var settingsDialog: SettingsDialog

    /**
     * Null until the controller future in connectController completes, and null again after
     * onDestroy. Every use goes through ?. or let, so each path has to handle the unconnected
     * case.
     */
    internal var controller: MediaController? = null
    /**
     * Kept so that onDestroy can cancel a connection that has not completed yet.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /**
     * True from openMedia until the ticker sees the player buffer and then reach READY or ENDED,
     * or sees an error. While it is true the loading screen stays up and the buffering pulse runs.
     */
    private var opening = false
    /**
     * Incremented by every open, every track-navigation request, the exiting back press and
     * onDestroy. Worker threads capture the value and drop their result if it has changed since,
     * so only the newest request reaches the UI.
     */
    private var openGeneration = 0
    /**
     * Becomes playWhenReady in startPlayback. It comes from the "play_on_open" extra, which
     * navigateTrack sets from whether the previous item was playing.
     */
    private var playOnOpen = true

    /** Re-opens the source most recently opened. */
    private var lastOpen: (() -> ParcelFileDescriptor?)? = null

    // A URI waiting to be opened.
    private var pending: Uri? = null

    // Counts artwork loads so that a stale load can be told apart from the current one.
    private var artworkGeneration = 0

    private lateinit var browserButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var normalizationLabel: TextView
    private lateinit var outputBadge: TextView
    private lateinit var trackButton: Button
    private lateinit var audioScroll: HorizontalScrollView
    private lateinit var audioRow: LinearLayout
    private lateinit var formatChain: TextView
    private lateinit var jocButton: Button
    private lateinit var audioTrackButton: ImageButton

    // Audio-track labels currently shown on the bar
    private var shownAudio: List<String> = emptyList()

    /**
     * Set between onStartTrackingTouch and onStopTrackingTouch. While it is set, the ticker does
     * not write elapsed or the bar progress, so a drag is not overwritten by the playing position.
     */
    private var dragging = false
    /**
     * True while a hideUi callback is queued. This keeps the ticker, which runs every 500 ms, from
     * queueing a second one.
     */
    private var hideScheduled = false
    /**
     * uptimeMillis of the last key-down or touch-down. hideUi measures idle time from this value.
     */
    private var lastInput = 0L

    /**
     * The title last written into titleView by the ticker or showArtwork. Writes compare against
     * it so the view changes only when the title changes, and setting it to null forces the next
     * refresh.
     */
    private var shownTrack: String? = null

    /**
     * True after showUi(false) has made the overlays invisible. While it is set, the first key or
     * touch only reveals the controls and is consumed.
     */
    private var uiHidden = false

    /**
     * Same value as colorGold. Used for the chapter paint and the format-footer labels.
     */
    private val gold = Color.rgb(218, 199, 158)

    /**
     * Makes Updater.check run only on the first onResume of this activity instance.
     */
    private var updateChecked = false

    // True once the video surface has been attached to the player.
    private var videoAttached = false

    /**
     * True once showVideo has handed the surface to the controller. surfaceDestroyed clears it,
     * and so does the ticker when video goes away, which lets showVideo bind again later.
     */
    private var videoSurfaceBound = false
    /**
     * Display aspect (width × pixel ratio / height) of the last known video size. Zero means
     * unknown; loadArtwork resets it for each new item, so fitVideo does nothing until a real size
     * arrives.
     */
    private var videoAspect = 0f

    private var objectSceneShowing = false

    /**
     * The disc-album program Uri whose chapters and titles are currently loaded. The ticker
     * reloads them only when DiscAlbum.selected returns a different Uri.
     */
    private var shownDiscProgram: Uri? = null

    /**
     * Non-null only while the thumb animation runs; updateBufferingPulse uses null as its "not
     * running" test.
     */
    private var bufferingPulse: ValueAnimator? = null
    /**
     * Reset on each open. The opening phase waits until BUFFERING has been seen once, so a READY
     * or ENDED state reported before the new item starts buffering does not dismiss the loading
     * screen.
     */
    private var sawBuffering = false

    /**
     * Chapter start times in ms, expected in ascending order by navigateTrack and trackAt. An
     * empty array means the item has no chapters, and navigation then steps between media items.
     */
    internal var chapters = LongArray(0)
    /**
     * Chapter titles indexed by trackAt's result, so titles[i] belongs to the span that starts at
     * chapters[i - 1], and titles[0] to the span before the first start. It may be empty.
     */
    private var titles = arrayOf<String>()
    /**
     * Lazy because dp reads resources, which are not available while the activity's fields are
     * being initialised. alpha is set after color because setting the color also replaces the
     * alpha.
     */
    internal val chapterPaint: Paint by lazy {
        Paint().apply {
            color = gold; alpha = 190; strokeWidth = dp(2).toFloat(); isAntiAlias = true
        }
    }

    /**
     * Album hint taken from the browser's "album" extra or from the selected disc-album program.
     * loadArtwork uses it when the Uri carries no disc_album parameter.
     */
    private var album: String? = null
    /**
     * Artist line last built by showArtwork. The ticker writes it back into artistView unless the
     * player currently has an error, whose message must stay visible.
     */
    private var albumLine = ""
    /**
     * Year text last built by showArtwork. An empty value also hides yearView in the ticker.
     */
    private var albumYear = ""

    /**
     * Sibling files passed by the browser in "files" and "file_names". navigateTrack steps through
     * them when the controller has no next or previous item, and lists the folder itself when this
     * list is empty.
     */
    private var fileItems: List<MediaItem> = emptyList()
    /**
     * Set by startPlayback when a cue queue was loaded. While it is true the ticker copies each
     * item's displayTitle into titleView.
     */
    private var playingPlaylist = false
    /**
     * A queue waiting to be loaded, set either from the browser result or by the cue-sheet search.
     * startPlayback consumes it and sets it back to null, so each queue is used once.
     */
    private var cueItems: List<MediaItem>? = null
    /**
     * Start index within cueItems. loadArtwork also uses it to read that entry's metadata before
     * the file has been read.
     */
    private var cueIndex = 0

    private var downPressFirst = 0L
    private var downPresses = 0
    /**
     * elapsedRealtime deadline for the second back press that exits. A value in the past means no
     * exit is pending.
     */
    private var exitBackUntil = 0L
    /**
     * Kept so that each new toast cancels the one before it instead of queueing behind it.
     */
    private var exitToast: Toast? = null
    private var sceneToast: Toast? = null

    /**
     * Copies the whole playback state from the controller and PlaybackStatus into the views, then
     * reposts itself every 500 ms while the player is neither IDLE nor ENDED. Most callers cancel
     * queued copies with removeCallbacks before posting, so two loops do not run side by side.
     */
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            // With no controller it keeps polling every 500 ms, which is how play() waits for
            // connectController to finish.
            val player = controller ?: run {
                nowPlaying.text = "play: connecting controller"
                handler.postDelayed(this, 500)
                return
            }
            val title = player.mediaMetadata.title?.toString() ?: ""
            val duration = player.duration
            nowPlaying.text = buildString {
                if (title.isNotEmpty()) append(title).append('\n')
                append("play: ")
                    .append(stateName(player.playbackState))
                    .append(' ')
                    .append(clock(player.currentPosition))
                    .append(" / ")
                    .append(if (duration > 0) clock(duration) else "--")
            }
            // The chain uses " -> " between stages. It is shown with a wider separator, and the
            // raw form becomes the accessibility description.
            val chain = PlaybackStatus.chain
            formatChain.text = chain.replace(" -> ", "  ›  ")
            formatChain.contentDescription = chain
            val normalization = PlaybackStatus.player?.normalizationDb
            val normalizationText = normalization?.let {
                // Locale.ROOT keeps a dot as the decimal mark on any device language. %+.1f always
                // shows a sign, so 2.0 becomes "+2.0 dB" and -4.37 becomes "-4.4 dB".
                String.format(Locale.ROOT, "Нормализация: %+.1f dB", it)
            } ?: ""
            // The label and the layout are touched only when the text changes, because
            // layoutPlayer positions the transport from the footer's measured height.
            if (normalizationLabel.text?.toString() != normalizationText) {
                normalizationLabel.text = normalizationText
                normalizationLabel.visibility =
                    if (normalization == null) View.GONE else View.VISIBLE
                layoutPlayer()
            }
            if (chain.isNotEmpty()) nowPlaying.append("\n${chain.replace(" -> ", "  ›  ")}")
            nowPlaying.append("\n${Normalization.debug}")
            refreshOutputBadge()
            val audioTracks = PlaybackStatus.audioTracks
            // For disc-album sources the selected program can change with
            // PlaybackStatus.audioTrack. When it does, the chapters, titles and album hint are
            // reloaded from DiscAlbum.
            player.currentMediaItem?.localConfiguration?.uri?.let { currentUri ->
                if (currentUri.getQueryParameter("disc_album") != null) {
                    val program = DiscAlbum.selected(currentUri, PlaybackStatus.audioTrack)
                    if (program != shownDiscProgram) {
                        shownDiscProgram = program
                        chapters = DiscAlbum.chapterStarts(program)
                        titles  = DiscAlbum.chapterTitles(program).toTypedArray()
                        album   = program.getQueryParameter("disc_album")
                        // Clearing shownTrack makes the chapter-title step below write the new
                        // program's title on this tick.
                        shownTrack = null
                        seekBar.invalidate()
                    }
                }
            }
            // Choosing a track only makes sense with two or more tracks; with one, the button is
            // disabled and shows the plain label.
            trackButton.isEnabled = audioTracks.size > 1
            audioTrackButton.contentDescription = "Звук: аудиодорожки и нормализация"
            trackButton.text = if (audioTracks.size > 1) "Дорожка ${PlaybackStatus.audioTrack + 1}/${audioTracks.size}" else "Дорожка"
            // Prefers PlaybackStatus.audioLabels. When there are none, it falls back to the track
            // names only if there are at least two, so a single-track source shows no chips.
            val loudnessLabels = PlaybackStatus.audioLabels.ifEmpty {
                if (audioTracks.size > 1) audioTracks else emptyList()
            }
            // List equality compares contents, so the chips are rebuilt only when the labels
            // really change, not on every 500 ms tick.
            if (loudnessLabels != shownAudio) {
                shownAudio = loudnessLabels
                audioRow.removeAllViews()
                loudnessLabels.forEachIndexed { index, label ->
                    trackChip(label).apply {
                        // Each chip selects its own index. The ticker is rescheduled for 250 ms
                        // later so the highlight follows the change soon after.
                        setOnClickListener {
                            PlaybackStatus.player?.selectAudioTrack(index)
                            handler.removeCallbacks(ticker)
                            handler.postDelayed(ticker, 250L)
                        }
                    }.also { audioRow.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)).apply {
                        rightMargin = dp(8)
                    }) }
                }
                // layoutPlayer decides whether audioScroll is visible from shownAudio, so it has
                // to run after the list changes.
                layoutPlayer()
            }
            val canSelectAudio = loudnessLabels.size > 1
            for (index in 0 until audioRow.childCount) audioRow.getChildAt(index).apply {
                isEnabled = canSelectAudio
                alpha = if (canSelectAudio) 1f else .55f
                // isSelected switches the active chip to the selected chipShape. It needs at least
                // two labels, so a lone chip is never highlighted.
                isSelected = canSelectAudio && index == PlaybackStatus.audioTrack
            }

            // Элементы плейлиста несут заголовок дорожки в displayTitle.
            val curDisplayTitle = player.mediaMetadata.displayTitle
            if (playingPlaylist && curDisplayTitle != null) {
                val itemTitle = curDisplayTitle.toString()
                if (itemTitle != shownTrack) {
                    shownTrack = itemTitle
                    titleView.text = itemTitle
                }
            }
            // Заголовок главы по текущей позиции воспроизведения.
            if (titles.isNotEmpty()) {
                // This runs after the playlist step, so when both apply the chapter title is what
                // titleView holds at the end of the tick.
                val chapterTitle = titles[trackAt(player.currentPosition)]
                if (chapterTitle != shownTrack) {
                    shownTrack = chapterTitle
                    titleView.text = chapterTitle
                }
            }
            // An error stays in the artist line until the next item.
            if (player.playerError == null && artistView.text.toString() != albumLine) artistView.text = albumLine
            if (yearView.text.toString() != albumYear) { yearView.text = albumYear; yearView.visibility = if (albumYear.isEmpty()) View.GONE else View.VISIBLE }
            if (!dragging) elapsed.text = clock(player.currentPosition)
            total.text = if (duration > 0) clock(duration) else "—"
            pauseButton.contentDescription = if (player.playWhenReady) "Пауза" else "Воспроизвести"
            pauseButton.setImageResource(if (player.playWhenReady) R.drawable.ic_pause else R.drawable.ic_play)
            val hasVideo = PlaybackStatus.video
            // With an error, sawBuffering is not needed, because a failing item may never report
            // BUFFERING.
            if (opening) {
                if (player.playbackState == Player.STATE_BUFFERING) sawBuffering = true
                if ((sawBuffering || player.playerError != null) &&
                    (player.playbackState == Player.STATE_READY ||
                        player.playbackState == Player.STATE_ENDED ||
                        player.playerError != null)) {
                    opening = false
                    loadingView.visibility = View.GONE
                    revealUi()
                }
            }
            // The pulse runs while opening or buffering, but not once an error is present, so a
            // failed item does not keep animating.
            updateBufferingPulse(
                player.playerError == null &&
                    (opening || player.playbackState == Player.STATE_BUFFERING)
            )
            // The screen stays on only while video is actually meant to play: not when paused,
            // ended or failed.
            videoFrame.keepScreenOn = hasVideo && player.playWhenReady &&
                player.playbackState != Player.STATE_ENDED && player.playerError == null
            // videoAttached follows PlaybackStatus.video. layoutPlayer only sets layout params, so
            // showVideo may return early here; the videoFrame layout listener then binds the
            // surface after the next layout pass.
            if (hasVideo != videoAttached) {
                videoAttached = hasVideo
                layoutPlayer()
                if (hasVideo) {
                    videoSurface.visibility = View.VISIBLE
                    artwork.visibility = View.GONE
                    showVideo(player)
                } else {
                    // Clearing the flag and the surface together lets a later video item bind
                    // again from scratch.
                    videoSurfaceBound = false
                    player.clearVideoSurface()
                    videoSurface.visibility = View.GONE
                    artwork.visibility = View.VISIBLE
                }
            } else if (hasVideo) {
                // Called on every tick while video is present; showVideo returns at once when
                // already bound, so this keeps retrying until binding succeeds.
                showVideo(player)
            }
            // Refitting on each tick picks up video size changes within an item.
            if (videoAttached) fitVideo(player.videoSize)
            // The hide timer is armed only while video plays and the settings panel is closed.
            // Pausing, leaving video or opening settings brings the controls back through the else
            // branch.
            if (videoAttached && player.isPlaying && !settingsShowing()) {
                if (!hideScheduled && !uiHidden) {
                    hideScheduled = true
                    handler.postDelayed(hideUi, UI_HIDE_MS)
                }
            } else if (uiHidden || hideScheduled) {
                revealUi()
            }
            if (!dragging && duration > 0) {
                // Progress is per-mille of duration to match seekBar.max. For example, 90 000 ms
                // into 360 000 ms gives 250. The product is a Long, so multiplying before dividing
                // keeps precision without overflow.
                seekBar.progress = ((player.currentPosition * 1000) / duration).toInt().coerceIn(0, 1000)
            }
            seekBar.isEnabled = duration > 0 && player.isCurrentMediaItemSeekable
            // In IDLE or ENDED the loop stops; onPlaybackStateChanged posts the ticker again on
            // the next state change.
            if (player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED) {
                handler.postDelayed(this, 500)
            }
        }
    }

    /**
     * If input came within UI_HIDE_MS, it re-arms for the rest of the idle time: a touch 2 s ago
     * means another try in 3 s. Otherwise it hides only if video is still playing and settings are
     * closed, because these may have changed while the timer was waiting.
     */
    private val hideUi: Runnable = Runnable {
        hideScheduled = false
        val quietFor = SystemClock.uptimeMillis() - lastInput
        if (quietFor < UI_HIDE_MS) {
            hideScheduled = true
            handler.postDelayed(hideUi, UI_HIDE_MS - quietFor)
        } else if (videoAttached && controller?.isPlaying == true && !settingsShowing()) {
            showUi(false)
        }
    }

    /**
     * Registered on the controller in connectController. Every callback runs on the controller's
     * thread and writes views directly.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            status.text = "player state=${stateName(state)}"
            // Refreshes the pulse and restarts the ticker at once, so the views follow a state
            // change without waiting up to 500 ms.
            updateBufferingPulse(opening || state == Player.STATE_BUFFERING)
            handler.removeCallbacks(ticker)
            handler.post(ticker)
            // Автопереход к следующей дорожке по STATE_ENDED.
            if (state == Player.STATE_ENDED) navigateTrack(1, true)
        }

        // Stops the ticker so the error text in artistView is not overwritten; the next state
        // change restarts it.
        override fun onPlayerError(error: PlaybackException) {
            updateBufferingPulse(false)
            status.text = "ERROR: ${error.message}"
            artistView.text = "Ошибка воспроизведения: ${error.message}"
            videoFrame.keepScreenOn = false
            handler.removeCallbacks(ticker)
        }

        // Обложку загружаем при каждом переходе, кроме смены плейлиста.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // The object scene is hidden before the reason check, so any item change ends it, a
            // playlist change included.
            hideObjectScene()
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return
            val uri = mediaItem?.localConfiguration?.uri ?: return
            loadArtwork(uri, mediaItem.mediaMetadata.title?.toString() ?: uri.lastPathSegment ?: "")
        }
    }

    /**
     * Truncates toward zero: 12 dp at density 2.625 is 31.5 and gives 31 px.
     */
    internal inline fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Checks isInitialized so the ticker or hideUi can call it before onCreate has built the
     * dialog.
     */
    private fun settingsShowing() = ::settingsDialog.isInitialized && settingsDialog.isShowing

    /**
     * changed is true only when visibility really flips (uiHidden equal to visible means the state
     * is about to change), so layoutPlayer runs only on a real change.
     */
    private fun showUi(visible: Boolean) {
        val changed = uiHidden == visible
        uiHidden = !visible
        // INVISIBLE keeps the views' space in the layout, so hiding the controls does not move
        // anything else.
        val state = if (visible) View.VISIBLE else View.INVISIBLE
        toolbar.visibility = state
        trackInfo.visibility = state
        transport.visibility = state
        controls.visibility = state
        formatFooter.visibility = state
        // sourceRow follows the same rule as in layoutPlayer: shown only for audio in portrait
        // (height ≥ width) while the controls are visible.
        sourceRow.visibility = if (visible && !videoAttached
            && playerRoot.height >= playerRoot.width
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (changed) layoutPlayer()
    }

    /**
     * The queued hide is cancelled first, so the controls do not vanish right after being shown.
     * Focus goes to the pause button when nothing holds it, so a D-pad press lands on a control.
     */
    private fun revealUi() {
        handler.removeCallbacks(hideUi)
        hideScheduled = false
        showUi(true)
        if (currentFocus == null) pauseButton.requestFocus()
    }

    /**
     * Order matters. A key that wakes the dimmer is consumed before it counts as input, and the
     * Down-press counter runs before the reveal check. A key that only reveals hidden controls is
     * consumed so it does not also act on the focused view, while Back passes through to reach
     * onBackPressed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (::screenDimmer.isInitialized && screenDimmer.wake()) return true
            lastInput = SystemClock.uptimeMillis()
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && downPressed()) return true
            if (uiHidden && event.keyCode != KeyEvent.KEYCODE_BACK) {
                revealUi()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Three D-pad Down presses within three seconds show or hide the object scene. */
    private fun downPressed(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Example: presses at 0, 1.2 s and 2.5 s toggle the scene on the third. A third press at
        // 3.4 s instead restarts the count at 1. The first two presses return false, so they still
        // move focus.
        if (now - downPressFirst > 3000) downPresses = 0
        if (downPresses == 0) downPressFirst = now
        downPresses++
        if (downPresses < 3) return false
        downPresses = 0
        toggleObjectScene()
        return true
    }

    /**
     * The overlay appears only if the player reports an object-scene kind and objectSceneStart
     * accepts the current position; otherwise a toast says that the format has no objects.
     */
    private fun toggleObjectScene() {
        if (objectSceneShowing) {
            hideObjectScene()
            return
        }
        val player = PlaybackStatus.player
        val position = player?.objectScenePositionMs ?: 0L
        if (player == null || player.objectSceneKind == null
            || !player.objectSceneStart(position)
        ) {
            toast("Нет объектов в этом формате")
            return
        }
        objectSceneShowing = true
        objectScene.visibility = View.VISIBLE
    }

    /**
     * Returns early when nothing is showing, so callers such as onMediaItemTransition and
     * onDestroy can call it at any time.
     */
    private fun hideObjectScene() {
        if (!objectSceneShowing) return
        objectSceneShowing = false
        objectScene.visibility = View.GONE
        PlaybackStatus.player?.objectSceneStop()
    }

    private fun toast(text: String) {
        sceneToast?.cancel()
        sceneToast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
            .also { it.show() }
    }

    /**
     * Two presses within 2 s exit. The first press arms exitBackUntil and shows a hint. The second
     * bumps openGeneration so background opens are dropped, stops the player, sends the EXIT
     * action to PlaybackService and removes the task.
     */
    @Deprecated("Back is handled by the player on all supported Android versions")
    override fun onBackPressed() {
        // elapsedRealtime keeps counting through deep sleep, so the 2 s window is measured in real
        // elapsed time.
        val now = SystemClock.elapsedRealtime()
        if (now < exitBackUntil) {
            exitToast?.cancel()
            openGeneration++
            PlaybackStatus.player?.stop()
            startService(
                Intent(this, PlaybackService::class.java)
                    .setAction("com.galnorix.player.EXIT")
            )
            finishAndRemoveTask()
            return
        }
        exitBackUntil = now + 2_000L
        exitToast?.cancel()
        exitToast = Toast.makeText(
            this, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT
        ).also { it.show() }
    }

    /** A touch wakes the dimmed screen or reveals hidden controls. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Consuming ACTION_DOWN keeps a touch that wakes the screen or reveals the controls
            // from also pressing the control under the finger.
            if (::screenDimmer.isInitialized && screenDimmer.wake()) return true
            lastInput = SystemClock.uptimeMillis()
            if (uiHidden) {
                revealUi()
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh launch without a path opens the file picker first.
        val browseOnStart = savedInstanceState == null && intent?.getStringExtra("path") == null
        // The picker is started before the views are built. onActivityResult needs playerRoot,
        // which setContentView below creates within this same onCreate.
        if (browseOnStart) {
            pickFile()
        }

        // Route the system back gesture to onBackPressed on API 33+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //noinspection NewApi
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { onBackPressed() }
        }

        // Force landscape on TVs only; other devices keep their own orientation.
        val isTv = android.content.res.Configuration.UI_MODE_TYPE_TELEVISION == (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // The check covers both the TV UI mode and the leanback feature; isTv is also passed to
        // SettingsDialog.
        if (isTv) requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.rgb(16, 14, 21)

        // --- Root ---------------------------------------------------------------
        playerRoot = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(16, 14, 21))
            // Starts hidden when the picker opens first, so the empty player does not show behind
            // it. onActivityResult makes it visible for REQ_OPEN, even when the pick is cancelled.
            visibility = if (browseOnStart) View.INVISIBLE else View.VISIBLE
        }

        // Backdrop image + dark gradient shade behind everything.
        backdrop = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        backdropShade = View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.argb(160, 20, 16, 30), Color.argb(240, 12, 11, 17))
            )
        }
        // The order of addView sets z-order, so the shade sits above the backdrop.
        playerRoot.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        playerRoot.addView(backdropShade, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // --- Video scene ----------------------------------------------------------
        videoFrame = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(25, 22, 32))
            // After a layout change, bind the video surface if it is still unbound.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (videoAttached && !videoSurfaceBound) controller?.let { showVideo(it) }
            }
        }
        artwork = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Обложка альбома"
        }
        videoFrame.addView(artwork, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Hidden until video is shown.
        videoSurface = SurfaceView(this).apply {
            visibility = View.GONE
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // A new surface is bound only while video is wanted. surfaceDestroyed detaches
                    // it from the controller and marks it unbound, so the next surfaceCreated or
                    // tick can bind again.
                    if (videoAttached) controller?.let { showVideo(it) }
                }
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    controller?.clearVideoSurface(holder.surface)
                    videoSurfaceBound = false
                }
            })
        }
        videoFrame.addView(videoSurface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Object scene overlay, hidden by default; its clock follows the current player.
        objectScene = ObjectSceneView(this).apply {
            visibility = View.GONE
            // The scene reads its time from the player's object-scene position, with 0 when no
            // player exists.
            setClock {
                PlaybackStatus.player?.objectScenePositionMs ?: 0L
            }
        }

        // Title, artist and year labels.
        titleView = label("Выберите музыку", 22f, Color.WHITE).apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        artistView = label("Откройте файл на устройстве или в LAN", 16f, Color.rgb(165, 162, 173))
        yearView = label("", 14f, Color.rgb(140, 137, 148)).apply { visibility = View.GONE }

        // --- Floating controls ------------------------------------------------
        buildPlayerScreen()
        jocButton = Button(this)
        trackButton = Button(this)
        seekBar = ChapterSeekBar(this)
        // A max of 1000 makes progress a per-mille of duration; every seek below divides by 1000
        // to match.
        seekBar.max = 1000
        seekBar.thumb = getDrawable(R.drawable.seek_thumb)
        // The thumb stays invisible; the bar alone marks the position.
        seekBar.thumb.alpha = 0
        seekBar.splitTrack = false
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // While dragging, only preview the elapsed time; the seek lands on
                // release. Other user changes (keys) seek at once.
                if (fromUser && dragging) {
                    val duration = controller?.duration ?: 0L
                    if (duration > 0L) elapsed.text = clock(progress.toLong() * duration / 1000L)
                }
                if (fromUser && !dragging) controller?.let {
                    // Example: keys move progress to 250 on a 240 000 ms item, which seeks to 60
                    // 000 ms.
                    if (it.duration > 0) it.seekTo(progress.toLong() * it.duration / 1000L)
                }
            }
            override fun onStartTrackingTouch(bar: SeekBar?) { dragging = true }
            // The drag seeks once, on release, using the bar's final progress.
            override fun onStopTrackingTouch(bar: SeekBar?) {
                dragging = false
                controller?.let {
                    val duration = it.duration
                    if (duration > 0) it.seekTo(bar!!.progress.toLong() * duration / 1000L)
                }
            }
        })
        // Inserted at index 1, between the elapsed and total labels that buildPlayerScreen added,
        // so it must run after buildPlayerScreen. Weight 1 lets it take the remaining width.
        timeRow.addView(seekBar, 1, LinearLayout.LayoutParams(0, dp(48), 1f))
        seekBar.contentDescription = "Позиция воспроизведения"
        // D-pad focus links between the bar and the surrounding controls.
        seekBar.nextFocusUpId = browserButton.id
        seekBar.nextFocusDownId = pauseButton.id
        listOf(audioTrackButton, previousButton, pauseButton, nextButton).forEach {
            it.nextFocusUpId = seekBar.id
        }
        seekBar.progressBackgroundTintList =
            ColorStateList.valueOf(Color.rgb(70, 67, 77))

        status = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(Color.LTGRAY)
            textSize = 13f
            setPadding(0, 24, 0, 0)
            setTextIsSelectable(true)
            text = "Pick a supported file: FLAC, WAV, MKV, MP4, M4A, TS, DTS."
        }
        nowPlaying = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(Color.CYAN)
            textSize = 14f
            setPadding(0, 16, 0, 0)
            text = "play: stopped"
        }

        // White progress and thumb tint.
        seekBar.progressTintList = ColorStateList.valueOf(Color.WHITE)
        seekBar.thumbTintList = ColorStateList.valueOf(Color.WHITE)
        // Drop the widget background; the tinted progress drawable layers stay.
        seekBar.background = null
        // Refresh the bar's look on focus changes unless the buffering pulse is running.
        seekBar.setOnFocusChangeListener { _, _ ->
            if (bufferingPulse == null) updateBufferingPulse(false)
        }

        // Ambient screen dimming (only while video is attached and playing).
        screenDimmer = ScreenDimmer(playerRoot) { videoAttached && controller?.isPlaying == true }

        // Playback settings panel.
        settingsDialog = SettingsDialog(this, isTv, onAudioChanged = {
            refreshOutputBadge()
            // Restart the current item at its position so the new output takes effect.
            controller?.let {
                if (it.currentMediaItem != null) {
                    val position = it.currentPosition
                    val playing = it.playWhenReady
                    // Stop, seek to the saved position and prepare reload the item through the new
                    // output. playWhenReady is restored last, so a paused item stays paused.
                    it.stop()
                    it.seekTo(position)
                    it.prepare()
                    it.playWhenReady = playing
                }
            }
        }, onInteraction = {
            screenDimmer.wake()
        }, videoPlaying = {
            videoAttached && controller?.isPlaying == true
        })
        // Closing the panel counts as activity for the dimmer.
        settingsDialog.setOnDismissListener { screenDimmer.wake() }

        setContentView(playerRoot)

        // Re-layout whenever the root's size changes (rotation, resize).
        playerRoot.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) layoutPlayer()
        }
        // Returns at once on this first call because the root has no size yet; the size listener
        // above runs it after the first layout.
        layoutPlayer()
        // Default focus on the first toolbar control.
        toolbar.getChildAt(0).requestFocus()

        // Runs after the views exist, because the connection callback writes views and starts the
        // ticker.
        connectController()

        val intentPath = intent?.getStringExtra("path")
        if (intentPath != null) {
            val file = File(intentPath)
            // The reopen lambda opens the same file read-only again, and openMedia keeps it as
            // lastOpen.
            openMedia(Uri.fromFile(file), intentPath) { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }
        }
    }

    private fun label(text: String, sizeSp: Float, color: Int): TextView = TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        setShadowLayer(2f, 0f, 1f, Color.BLACK)
    }

    /**
     * Cream text colour for chips; colorGold also fills the play ring's outline and the chip focus
     * stroke.
     */
    private val colorCream = Color.rgb(241, 237, 226)
    private val colorGold = Color.rgb(218, 199, 158)
    private val colorInk = Color.rgb(23, 26, 26)

private fun styleButton(button: Button, primary: Boolean) {
        button.isAllCaps = false
        button.textSize = 14f
        button.setTextColor(if (primary) colorInk else colorCream)
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = dp(48); button.setPadding(dp(12), 0, dp(12), 0)
        val background = StateListDrawable()
        background.addState(intArrayOf(android.R.attr.state_focused), buttonShape(primary, true))
        background.addState(intArrayOf(android.R.attr.state_pressed), buttonShape(primary, true))
        background.addState(intArrayOf(), buttonShape(primary, false))
        button.background = background
}

    private fun buttonShape(primary: Boolean, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(if (primary) 30 else 8).toFloat()
        setColor(if (primary) colorGold else if (focused) Color.rgb(76, 70, 56) else Color.TRANSPARENT)
        if (focused) setStroke(dp(2), colorGold)
    }

    /**
     * The switch writes normalization_enabled and removes atmos_gain_db in the "galnorix"
     * preferences; its own text says it takes effect from the next track start. The track list
     * appears only with two or more tracks, with PlaybackStatus.audioTrack preselected.
     */
    private fun showAudioMenu() = run {
        val tracks = PlaybackStatus.audioTracks
        val normalization = Switch(this).apply {
            text = "Нормализация громкости\nСо следующего запуска трека"
            isChecked = getSharedPreferences("galnorix", MODE_PRIVATE).getBoolean("normalization_enabled", false)
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setOnCheckedChangeListener { _, enabled ->
                getSharedPreferences("galnorix", MODE_PRIVATE)
                    .edit()
                    .putBoolean("normalization_enabled", enabled)
                    .remove("atmos_gain_db")
                    .apply()
            }
        }
        val dialog = AlertDialog.Builder(this).setTitle("Звук").setView(normalization)
            .setNegativeButton("Закрыть", null)
        if (tracks.size > 1)
            // Choosing a track selects it, closes the menu and refreshes the bar 250 ms later.
            dialog.setSingleChoiceItems(tracks.toTypedArray(), PlaybackStatus.audioTrack) { menu, i ->
                PlaybackStatus.player?.selectAudioTrack(i); menu.dismiss(); handler.removeCallbacks(ticker); handler.postDelayed(ticker, 250)
            }
        dialog.show()
    }

    /**
     * Generates a view id so the nextFocus links elsewhere can point at the button. Transport
     * buttons draw a gold-ringed circle when pressed or focused; other buttons draw a rounded
     * tint. Without press or focus the background is transparent.
     */
    private fun iconAction(icon: Int, description: String, transport: Boolean = false, run: () -> Unit) = ImageButton(this).apply {
        id = View.generateViewId(); setImageResource(icon); contentDescription = description
        setPadding(dp(12), dp(12), dp(12), dp(12))
        val state = StateListDrawable()
        state.addState(intArrayOf(android.R.attr.state_pressed), if (transport) transportShape(icon, true) else iconShape(Color.argb(190, 65, 60, 77)))
        state.addState(intArrayOf(android.R.attr.state_focused), if (transport) transportShape(icon, false) else iconShape(Color.argb(160, 80, 75, 95)))
        state.addState(intArrayOf(), iconShape(Color.TRANSPARENT))
        background = state; setOnClickListener { run() }
    }

    private fun iconShape(color: Int) = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(color) }

    private fun transportShape(icon: Int, pressed: Boolean) = LayerDrawable(arrayOf(
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (pressed) Color.argb(125, 190, 157, 90) else Color.argb(90, 35, 29, 45))
            setStroke(dp(2), colorGold)
        }
    )).apply {
        // The play icon gets a 68 dp ring and the other transport icons 52 dp. The layer is
        // centred in the button by its layer size and gravity.
        val size = dp(if (icon == R.drawable.ic_play) 68 else 52)
        setLayerSize(0, size, size); setLayerGravity(0, Gravity.CENTER)
    }

    /**
     * A single-line chip at most 420 dp wide, ellipsized at the end, so a long track label cannot
     * widen the row without bound.
     */
    private fun trackChip(value: String) = Button(this).apply {
        text = value
        isAllCaps = false
        textSize = 12f
        setTextColor(colorCream)
        setShadowLayer(2f, 0f, 1f, Color.BLACK)
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        maxWidth = dp(420); maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(14), 0, dp(14), 0)
        val state = StateListDrawable()
        // StateListDrawable uses the first state that matches, so focus outranks press and press
        // outranks selection.
        state.addState(intArrayOf(android.R.attr.state_focused), chipShape(true, false, false))
        state.addState(intArrayOf(android.R.attr.state_pressed), chipShape(false, true, false))
        state.addState(intArrayOf(android.R.attr.state_selected), chipShape(false, false, true))
        state.addState(intArrayOf(), chipShape(false, false, false))
        background = state
    }

    /**
     * Focused and selected chips get the gold outline; pressed and plain chips get only a fill.
     */
    private fun chipShape(focused: Boolean, pressed: Boolean, selected: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        setColor(when {
            pressed -> Color.argb(190, 65, 60, 77)
            focused -> Color.argb(160, 80, 75, 95)
            selected -> Color.argb(150, 80, 75, 95)
            else -> Color.argb(110, 20, 18, 26)
        })
        if (focused || selected) setStroke(dp(2), colorGold)
    }

    /**
     * addView order sets the drawing order: video frame, object scene, toolbar, track info, format
     * footer, transport, source row, then the loading screen on top. titleView, artistView,
     * yearView and objectScene must exist before this runs, since they are added here.
     */
    private fun buildPlayerScreen() {
        // videoFrame goes in first, so it is at the bottom of the drawing order.
        playerRoot.addView(videoFrame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Zero size at first; layoutPlayer gives it the artwork box.
        playerRoot.addView(objectScene, FrameLayout.LayoutParams(0, 0))
        toolbar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
        }
        browserButton = iconAction(R.drawable.ic_menu, "Открыть файловый обзор") { pickFile() }
        toolbar.addView(browserButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        toolbar.addView(label("galnoRix", 18f, Color.WHITE).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD); layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) } })
        // Версии в шапке (мелко, серым).
        toolbar.addView(label(buildVersions(), 10f, Color.argb(120, 255, 255, 255)).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        outputBadge = label("", 12f, Color.LTGRAY).apply { gravity = Gravity.END; layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) } }
        // The badge is the toolbar's fourth child (index 3), the position layoutPlayer puts it
        // back into when it returns from the control row.
        toolbar.addView(outputBadge)
        toolbar.addView(iconAction(R.drawable.ic_more, "Настройки") {
            settingsDialog.show()
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        playerRoot.addView(toolbar)

        trackInfo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(artistView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
            addView(yearView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
            // Изменение высоты колонки → пересчёт раскладки.
            addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
                if (b - t != ob - ot) layoutPlayer()
            }
        }
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END
        artistView.maxLines = 1
        artistView.ellipsize = TextUtils.TruncateAt.END
        yearView.maxLines = 1
        yearView.ellipsize = TextUtils.TruncateAt.END
        playerRoot.addView(trackInfo)

        transport = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        formatChain = label("", 12f, gold)
        // Stays GONE until the ticker gets a normalization value.
        normalizationLabel = label("", 12f, gold).apply { visibility = View.GONE }
        formatFooter = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(formatChain, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(normalizationLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Изменение высоты зоны → пересчёт раскладки.
            addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
                if (b - t != ob - ot) layoutPlayer()
            }
        }
        playerRoot.addView(formatFooter)

        timeRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            elapsed = label("0:00", 12f, Color.LTGRAY).apply { gravity = Gravity.START; minWidth = dp(48) }
            total = label("—", 12f, Color.LTGRAY).apply { gravity = Gravity.END; minWidth = dp(48) }
            addView(elapsed, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) })
            addView(total, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
        }
        // Здесь только время, без шкалы поиска.
        transport.addView(timeRow, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        audioRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        audioScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(0, 0, 0, dp(12))
            addView(audioRow, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            // Hidden at first; layoutPlayer shows it only in portrait when there are audio labels.
            visibility = View.GONE
        }
        transport.addView(audioScroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        controls = LinearLayout(this).apply { gravity = Gravity.CENTER }
        audioTrackButton = iconAction(R.drawable.ic_speaker, "Звук: аудиодорожки и нормализация") {
            showAudioMenu()
        }.also {
            it.imageTintList = ColorStateList.valueOf(Color.WHITE)
            // Hidden at first; layoutPlayer makes it visible on its first run with a real size.
            it.visibility = View.GONE
        }
        controls.addView(audioTrackButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        previousButton = iconAction(R.drawable.ic_rewind, "Предыдущий трек или глава", transport = true) {
            navigateTrack(-1)
        }
        controls.addView(previousButton, LinearLayout.LayoutParams(0, dp(64), 1f))
        pauseButton = iconAction(R.drawable.ic_play, "Воспроизвести", transport = true) {
            // Toggles on playWhenReady rather than isPlaying, so an item that is buffering still
            // counts as playing and gets paused.
            controller?.let { if (it.playWhenReady) it.pause() else it.play() }
        }.apply { setPadding(dp(12), dp(8), dp(12), dp(8)) }
        controls.addView(pauseButton, LinearLayout.LayoutParams(0, dp(80), 1f))
        nextButton = iconAction(R.drawable.ic_forward, "Следующий трек или глава", transport = true) {
            navigateTrack(1)
        }
        controls.addView(nextButton, LinearLayout.LayoutParams(0, dp(64), 1f))
        browserButton.nextFocusDownId = pauseButton.id
        transport.addView(controls, LinearLayout.LayoutParams(MATCH_PARENT, dp(80)))
        playerRoot.addView(transport)

        sourceRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(iconAction(R.drawable.ic_folder_open, "Выбрать музыку") { pickFile() }, LinearLayout.LayoutParams(dp(52), dp(52)))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label("Источник", 12f, Color.rgb(165, 162, 173)))
                sourceLabel = label("Файлы устройства / LAN", 13f, Color.WHITE).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }
                addView(sourceLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(12) })
        }
        playerRoot.addView(sourceRow)

        // Экран загрузки поверх плеера.
        loadingView = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(16, 14, 21))
            // Clickable, so touches on the loading screen do not reach the controls beneath it.
            isClickable = true
            addView(ProgressBar(this@MainActivity).apply { isIndeterminate = true }, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER))
            visibility = View.GONE
        }
        playerRoot.addView(loadingView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        refreshOutputBadge()
    }

    /**
     * Places every overlay with explicit margins computed from the root size. It measures
     * trackInfo, transport and formatFooter first, because their heights decide the artwork box.
     * It does nothing until the root has a non-zero size.
     */
    private fun layoutPlayer() {
        val width = playerRoot.width
        val height = playerRoot.height
        if (width == 0 || height == 0) return

        // A square root counts as compact, the same rule showUi applies.
        val compactWidth = width <= height
        audioTrackButton.visibility = View.VISIBLE
        audioScroll.visibility = if (compactWidth && shownAudio.isNotEmpty()) View.VISIBLE else View.GONE
        // The output badge moves between the toolbar (portrait) and the control row (landscape).
        val outputParent = if (compactWidth) toolbar else controls
        if (outputBadge.parent !== outputParent) {
            (outputBadge.parent as ViewGroup).removeView(outputBadge)
            if (compactWidth) {
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.rightMargin = dp(8)
                // Index 3 puts the badge after the versions label and before the settings button.
                toolbar.addView(outputBadge, 3, params)
            } else {
                controls.addView(outputBadge, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
        }
        refreshOutputBadge()

        val margin = dp(if (compactWidth) 24 else 32)
        toolbar.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(64), Gravity.TOP)
        // Landscape audio places the artwork on the left and the text column from 47% of the
        // width: at 1920 px wide, contentLeft is 902.
        val audioLandscape = !compactWidth && !videoAttached
        val contentLeft = if (audioLandscape) (width * 0.47f).toInt() else margin
        backdrop.visibility = if (videoAttached) View.GONE else View.VISIBLE
        backdropShade.visibility = backdrop.visibility
        videoFrame.setBackgroundColor(if (videoAttached) Color.BLACK else Color.rgb(25, 22, 32))
        backdropShade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            if (compactWidth) {
                intArrayOf(Color.argb(210, 20, 16, 30), Color.argb(250, 12, 11, 17))
            } else {
                intArrayOf(Color.argb(140, 12, 10, 18), Color.argb(180, 12, 10, 18))
            }
        )
        artwork.scaleType = ImageView.ScaleType.FIT_CENTER
        sourceRow.visibility = if (compactWidth && !videoAttached && !uiHidden) View.VISIBLE else View.GONE
        titleView.textSize = if (compactWidth) 22f else 28f
        titleView.maxLines = if (compactWidth) 2 else 1

        // Width is exact and height unspecified, so measuredHeight is the natural height used by
        // the artwork math below.
        trackInfo.measure(View.MeasureSpec.makeMeasureSpec(width - contentLeft - margin, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val transportWidth = if (audioLandscape) width - contentLeft - margin else width - dp(16)
        transport.measure(View.MeasureSpec.makeMeasureSpec(transportWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val footerWidth = when {
            // Example at 1920×1080 px and density 2: min(710, 1080 − 260) gives 710 px. The
            // coerceAtLeast keeps at least 48 dp on very short screens.
            audioLandscape -> minOf((width * 0.37f).toInt(), (height - dp(130)).coerceAtLeast(dp(48)))
            else -> width - margin * 2
        }
        formatChain.gravity = if (audioLandscape) Gravity.CENTER_HORIZONTAL else Gravity.START
        formatChain.maxLines = if (audioLandscape) 1 else Int.MAX_VALUE
        formatChain.ellipsize = if (audioLandscape) TextUtils.TruncateAt.END else null
        normalizationLabel.gravity = formatChain.gravity
        formatFooter.measure(View.MeasureSpec.makeMeasureSpec(footerWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val footerBottom = dp(if (compactWidth) 76 else 64)
        val footerHeight = formatFooter.measuredHeight
        formatFooter.layoutParams = FrameLayout.LayoutParams(footerWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            leftMargin = margin
            bottomMargin = footerBottom
        }
        // The transport sits 16 dp above the top of the footer, so a taller footer pushes it up.
        val transportBottom = footerBottom + footerHeight + dp(16)
        val artworkLayout: FrameLayout.LayoutParams
        if (videoAttached && uiHidden) {
            // With video playing and the controls hidden, the box is centred vertically; in
            // portrait it is also centred horizontally.
            val side = minOf((width * 0.37f).toInt(), height - dp(130)).coerceAtLeast(dp(64))
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = if (compactWidth) (width - side) / 2 else margin
            artworkLayout.topMargin = (height - side) / 2
        } else if (videoAttached) {
            // With video and controls showing, the box fits between the track info at the top and
            // the transport at the bottom. It is never smaller than 64 dp and is centred in that
            // gap when room is left over.
            val topReserved = dp(76) + trackInfo.measuredHeight + dp(12)
            val bottomReserved = height - transportBottom - transport.measuredHeight - dp(12)
            val side = minOf((width * 0.35f).toInt(), (bottomReserved - topReserved).coerceAtLeast(dp(64)))
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = if (compactWidth) (width - side) / 2 else margin
            artworkLayout.topMargin = topReserved + (bottomReserved - topReserved - side).coerceAtLeast(0) / 2
        } else if (compactWidth) {
            // Portrait audio: the square is at most the width minus both margins and is centred in
            // the space left between the top reserve and the transport.
            val topReserved = dp(80) + dp(28) + trackInfo.measuredHeight
            val bottomReserved = height - transportBottom - transport.measuredHeight
            val side = minOf(width - margin * 2, (bottomReserved - topReserved).coerceAtLeast(dp(48)))
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = (width - side) / 2
            artworkLayout.topMargin = dp(80) + (bottomReserved - topReserved - side).coerceAtLeast(0) / 2
        } else {
            // Landscape audio: the square equals footerWidth and shares its left margin, so
            // artwork and format footer line up in one column.
            val side = footerWidth
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = margin
            artworkLayout.topMargin = (height - side) / 2
        }
        if (videoAttached) {
            // With video, videoFrame fills the root; without video, videoFrame itself becomes the
            // artwork square, so the artwork ImageView inside it fills that square.
            videoFrame.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            trackInfo.layoutParams = FrameLayout.LayoutParams(width - contentLeft - margin, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = contentLeft
                topMargin = dp(76)
            }
            transport.layoutParams = FrameLayout.LayoutParams(transportWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = dp(8)
                bottomMargin = transportBottom
            }
        } else if (audioLandscape) {
            videoFrame.layoutParams = artworkLayout
            trackInfo.layoutParams = FrameLayout.LayoutParams(width - contentLeft - margin, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = contentLeft
                topMargin = artworkLayout.topMargin
            }
            transport.layoutParams = FrameLayout.LayoutParams(transportWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = contentLeft
                // Aligns the transport's bottom with the artwork's bottom. Example: height 1080
                // and a 710 px box at top 185 give a bottom margin of 185.
                bottomMargin = height - artworkLayout.topMargin - artworkLayout.height
            }
        } else {
            videoFrame.layoutParams = artworkLayout
            trackInfo.layoutParams = FrameLayout.LayoutParams(width - contentLeft - margin, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = contentLeft
                topMargin = artworkLayout.topMargin + artworkLayout.height + dp(28)
            }
            transport.layoutParams = FrameLayout.LayoutParams(transportWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = dp(8)
                bottomMargin = transportBottom
            }
        }
        objectScene.setShowBackdrop(!videoAttached)
        // The object scene covers exactly the artwork box, whichever arrangement was chosen.
        objectScene.layoutParams = FrameLayout.LayoutParams(artworkLayout.width, artworkLayout.height).apply {
            leftMargin = artworkLayout.leftMargin
            topMargin = artworkLayout.topMargin
        }
        objectScene.invalidate()
        sourceRow.layoutParams = FrameLayout.LayoutParams(width - margin * 2, dp(56), Gravity.BOTTOM).apply {
            leftMargin = margin
            bottomMargin = dp(12)
        }
        // VideoSize.UNKNOWN has zero width, so without a controller fitVideo works from the stored
        // videoAspect alone.
        fitVideo(controller?.videoSize ?: VideoSize.UNKNOWN)
    }

    private fun buildVersions(): String {
        val apk = try {
            // A missing package info or a failing native call shows "?" for that part only. The
            // two lines fill the toolbar label, which allows two lines.
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            "?"
        }
        val lib = runCatching { GalnorixNative.version() }.getOrDefault("?")
        return "apk $apk\nlib $lib"
    }

    /**
     * Priority is HDMI, then Bluetooth A2DP, then wired, USB or BLE headsets; the first match wins
     * even when several outputs are listed. refreshOutputBadge compares against these exact
     * strings.
     */
    private fun deviceLabel(): String {
        val out = getSystemService(AudioManager::class.java)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return when {
            out.any { it.type == AudioDeviceInfo.TYPE_HDMI } -> "HDMI"
            out.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } -> "Bluetooth"
            out.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET } -> "Наушники"
            else -> "Аудиовыход"
        }
    }

    /**
     * Binaural shows a headphone icon with no text. In landscape (badge in the control row) any
     * output except HDMI shows an icon, headphones for "Наушники" and the speaker otherwise. In
     * every other case the badge shows the device name as text.
     */
    private fun refreshOutputBadge() {
        // Returns quietly when called before buildPlayerScreen has created the badge.
        if (!::outputBadge.isInitialized) return
        val tv = outputBadge
        val binaural = binauralActive(this)
        val out = deviceLabel()
        val landscape = tv.parent === controls
        val useHeadphones = binaural || out == "Наушники"
        val hasIcon = binaural || (landscape && out != "HDMI")
        tv.setPadding(if (landscape && hasIcon) dp(12) else 0, 0, if (landscape && hasIcon) dp(12) else 0, 0)
        tv.gravity = if (landscape) Gravity.CENTER else Gravity.END
        tv.text = if (hasIcon) "" else out
        val icon = if (useHeadphones) R.drawable.ic_headphones else R.drawable.ic_speaker
        tv.setCompoundDrawables(
            if (hasIcon) getDrawable(icon)?.apply { setBounds(0, 0, dp(if (landscape) 24 else 18), dp(if (landscape) 24 else 18)) } else null,
            null, null, null
        )
        tv.contentDescription = if (binaural) "Наушники, бинауральный звук" else out
    }

    /**
     * While buffering, the thumb alpha swings between 255 and 70, taking 900 ms each way and
     * reversing forever. When it stops, the thumb is opaque only while the bar has focus, which is
     * how the bar shows D-pad focus. splitTrack follows the same two conditions.
     */
    private fun updateBufferingPulse(buffering: Boolean) {
        if (!::seekBar.isInitialized) return
        seekBar.splitTrack = buffering || seekBar.hasFocus()
        // The null check means a repeated call does not start a second animator.
        if (buffering && bufferingPulse == null) {
            bufferingPulse = ValueAnimator.ofInt(0xFF, 0x46).apply {
                duration = 900
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { seekBar.thumb.alpha = it.animatedValue as Int; seekBar.invalidate() }
                start()
            }
        } else if (!buffering) {
            bufferingPulse?.cancel()
            bufferingPulse = null
            seekBar.thumb.alpha = if (seekBar.hasFocus()) 0xFF else 0
            seekBar.invalidate()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::screenDimmer.isInitialized) {
            screenDimmer.start()
        }
        // The flag lives in the instance, so a recreated activity checks again.
        if (!updateChecked) {
            updateChecked = true
            Updater.check(this)
        }
    }

    override fun onPause() {
        // The dimmer is stopped before super.onPause and started in onResume, so it runs only
        // while the activity is in the foreground.
        if (::screenDimmer.isInitialized) {
            screenDimmer.stop()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Pending open, navigation and cue threads see the changed generation and drop their
        // results.
        openGeneration++   // отменить незавершённую загрузку
        hideObjectScene()
        exitToast?.cancel()
        updateBufferingPulse(false)
        // Callbacks and the pulse are cancelled before the controller is released, so no queued
        // tick or hide touches a released controller.
        handler.removeCallbacks(ticker)
        handler.removeCallbacks(hideUi)
        if (::settingsDialog.isInitialized) {
            settingsDialog.dismiss()
        }
        controller?.clearVideoSurface()
        controller?.release()
        controller = null
        // cancel(true) stops a connection that is still pending; a future that had already
        // completed gave the controller released above.
        controllerFuture?.cancel(true)
        controllerFuture = null
        super.onDestroy()
    }

    private fun connectController() {
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        // directExecutor runs the listener on whichever thread completes the future, without
        // another hop.
        future.addListener({
            try {
                val c = future.get()
                controller = c
                c.addListener(listener)
                // Показать обложку для уже идущего воспроизведения.
                if (pending == null) {
                    c.currentMediaItem?.localConfiguration?.uri?.let { uri ->
                        loadArtwork(uri, c.mediaMetadata.title?.toString() ?: uri.lastPathSegment ?: "")
                    }
                }
                handler.post(ticker)
                // Открыть файл, ожидавший подключения контроллера.
                pending?.let {
                    // The pending Uri's string serves as its label, since only the Uri was kept.
                    startPlayback(c, it, it.toString())
                    pending = null
                }
            } catch (e: Throwable) {
                // A failed connection leaves controller null, so the ticker keeps showing the
                // connecting text.
                status.text = "controller error: ${e.message}"
            }
        }, MoreExecutors.directExecutor())
    }

    private fun encodeTest() {
        val open = lastOpen
        if (open == null) {
            status.text = "Open a file first"
            return
        }
        controller?.stop()
        handler.removeCallbacks(ticker)
        jocButton.isEnabled = false
        status.text = "Auro -> JOC test: encoding 3 s..."
        Thread {
            Thread.sleep(800)
            val dst = File(filesDir, "auro_test.ec3").absolutePath
            val profiles = listOf(
                EncodeProfile("joc", "dolby-7.1.4", 768000, dst),
                EncodeProfile("joc", "dolby-5.1.4", 448000, ""),
                EncodeProfile("joc", "dolby-5.1.2", 192000, ""),
                EncodeProfile("truehd", "dolby-7.1.4", 0, File(filesDir, "auro_test.thd").absolutePath),
            )
            val text = try {
                open()?.use { pfd ->
                    profiles.joinToString("\n\n") { profile ->
                        GalnorixNative.encodeAuro(pfd.fd, 3, profile.path, profile.layout, profile.bitrate, profile.codec)
                    }
                } ?: "ERROR: cannot reopen file"
            } catch (e: Throwable) {
                "ERROR: ${e.message}"
            }
            Log.i("galnorix", "joc test:\n$text")
            runOnUiThread {
                status.text = text
                jocButton.isEnabled = true
            }
        }.start()
    }

    private fun binauralTest() {
        val open = lastOpen
        if (open == null) {
            status.text = "Open a file first"
            return
        }
        controller?.stop()
        handler.removeCallbacks(ticker)
        status.text = "Auro -> binaural test: decoding 3 s..."
        Thread {
            Thread.sleep(800)
            val wav = File(filesDir, "auro_binaural.wav").absolutePath
            val text = try {
                open()?.use { pfd ->
                    GalnorixNative.binauralTest(pfd.fd, 3, wav)
                } ?: "ERROR: cannot reopen file"
            } catch (e: Throwable) {
                "ERROR: ${e.message}"
            }
            Log.i("galnorix", "binaural test:\n$text")
            runOnUiThread { status.text = text }
        }.start()
    }

    // Track navigation, the file and cue-sheet
    // opening flow, and the chapter lookup.

    private fun navigateTrack(direction: Int, fileEnded: Boolean = false) {
        // Example with chapters [60 000, 120 000]: at 90 000 ms "next" seeks to 120 000 and
        // "previous" to 0; at 130 000 ms "previous" seeks to 60 000, and "next" falls through to
        // the next media item. fileEnded skips chapters, so an ended file always moves on to the
        // next item or sibling.
        val current = controller
        if (current == null) return
        if (!fileEnded && chapters.isNotEmpty()) {
            val index = chapters.count { current.currentPosition >= it } + direction
            if (index in chapters.indices) return current.seekTo(if (index == 0) 0 else chapters[index - 1])
            if (index == chapters.size) return current.seekTo(chapters[index - 1])
        }
        // Inside the controller's queue, such as a cue playlist, it steps to the neighbouring item
        // from its start.
        val next = current.currentMediaItemIndex + direction
        if (next in 0 until current.mediaItemCount) return current.seekTo(next, 0)
        // Past either end of the queue, the neighbouring file is looked up on a daemon thread.
        val uri = current.currentMediaItem?.localConfiguration?.uri ?: return
        // An ended file continues into the next one even though playback has stopped.
        val playing = fileEnded || current.playWhenReady
        val generation = ++openGeneration
        val siblings = fileItems
        Thread {
            val item = runCatching {
                val files = siblings.ifEmpty {
                    // Without a sibling list from the browser, only plain file Uris outside disc
                    // albums are listed. The folder's media files are taken without iso and cue
                    // and sorted by name.
                    if (uri.scheme == "file" && uri.getQueryParameter("disc_album") == null)
                        File(checkNotNull(uri.path)).parentFile?.listFiles().orEmpty().filter {
                            it.isFile && it.extension.lowercase() in FileBrowserActivity.MEDIA_EXTENSIONS && it.extension.lowercase() !in setOf("iso", "cue")
                        }.sortedBy { it.name }.map {
                            MediaItem.Builder().setUri(Uri.fromFile(it)).setMediaMetadata(MediaMetadata.Builder().setTitle(it.name).build()).build()
                        }
                    else emptyList()
                }
                // Null when the current Uri is not in the list or the step would leave its ends.
                val adjacent = files.indexOfFirst { it.localConfiguration?.uri == uri }.takeIf { it >= 0 }?.let { files.getOrNull(it + direction) }
                adjacent?.let {
                    // Builds the same Intent the browser returns, including the full list and
                    // play_on_open. Feeding it to onActivityResult keeps the sibling list for the
                    // next step.
                    FileBrowserActivity.selection(this, it.localConfiguration!!.uri, it.mediaMetadata.title.toString()).apply {
                        putStringArrayListExtra("files", ArrayList(files.map { file -> file.localConfiguration!!.uri.toString() }))
                        putStringArrayListExtra("file_names", ArrayList(files.map { file -> file.mediaMetadata.title.toString() }))
                        putExtra("play_on_open", playing)
                    }
                }
            }
            item.onSuccess { selected -> runOnUiThread {
                // Only the newest request acts. At the start of the list, "previous" restarts the
                // current item from 0; at the end, "next" does nothing.
                if (generation == openGeneration && !isDestroyed && !isFinishing) when {
                    selected != null -> onActivityResult(REQ_OPEN, Activity.RESULT_OK, selected)
                    direction < 0 -> current.seekTo(0)
                }
            } }
            // Failures are shown as a toast, again only for the newest request.
            item.exceptionOrNull()?.let { err ->
                runOnUiThread { if (generation == openGeneration && !isDestroyed) Toast.makeText(this, err.message, Toast.LENGTH_SHORT).show() }
            }
        }.apply { isDaemon = true; name = "galnorix-next-track"; start() }
    }

    private fun pickFile() {
        startActivityForResult(Intent(this, FileBrowserActivity::class.java), REQ_OPEN)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each accepted result replaces the cue queue, sibling list, chapters, titles and album,
        // so nothing carries over from the previous source.
        super.onActivityResult(requestCode, resultCode, data)
        // REQ_OPEN shows the player again even when the pick is cancelled.
        if (requestCode == REQ_OPEN) playerRoot.visibility = View.VISIBLE
        // Reads as resultCode != RESULT_OK || (requestCode != REQ_OPEN && requestCode != REQ_LAN).
        if (resultCode != RESULT_OK || requestCode != REQ_OPEN && requestCode != REQ_LAN) return
        val uri = data?.data ?: return
        val name = data.getStringExtra("name") ?: uri.toString()
        // cue_items arrive as bundles and are turned back into MediaItems.
        cueItems = data.getParcelableArrayListExtra<Bundle>("cue_items")?.map(MediaItem::fromBundle)
        cueIndex = data.getIntExtra("cue_index", 0)
        val names = data.getStringArrayListExtra("file_names").orEmpty()
        // Names pair with files by index; a missing name falls back to the Uri's last path
        // segment.
        fileItems = data.getStringArrayListExtra("files").orEmpty().mapIndexed { index, item ->
            MediaItem.Builder().setUri(item).setMediaMetadata(MediaMetadata.Builder().setTitle(names.getOrNull(index) ?: Uri.parse(item).lastPathSegment).build()).build()
        }
        playOnOpen = data.getBooleanExtra("play_on_open", true)
        chapters = data.getLongArrayExtra("chapters") ?: LongArray(0)
        titles = data.getStringArrayExtra("titles") ?: arrayOf()
        album = data.getStringExtra("album")
        shownTrack = null
        shownDiscProgram = null
        // Redraws the bar now that chapters has been replaced.
        if (::seekBar.isInitialized) seekBar.invalidate()
        openMedia(uri, name) { contentResolver.openFileDescriptor(uri, "r") }
    }

    /**
     * Sets up the loading state for every open. When the result already carried cueItems it plays
     * at once; otherwise it first looks for a cue sheet on a daemon thread.
     */
    private fun openMedia(uri: Uri, label: String, reopen: () -> ParcelFileDescriptor?) {
        val generation = ++openGeneration
        // The previous item is paused while the new one loads, and an older pending Uri is
        // dropped.
        controller?.pause()
        pending = null
        lastOpen = reopen
        handler.removeCallbacks(ticker)
        status.text = "loading $label"
        opening = true
        updateBufferingPulse(true)
        sawBuffering = false
        loadingView.visibility = View.VISIBLE
        if (cueItems != null) return play(uri, label)

        // Look for a cue sheet off the UI thread.
        Thread {
            val cue = runCatching { CueSheet.find(this, uri) }.getOrNull()
            runOnUiThread {
                if (generation == openGeneration && !isDestroyed && !isFinishing) {
                    // A found cue sheet replaces the chapter data, because its queue supplies the
                    // tracks instead.
                    if (cue != null) {
                        cueItems = cue.first
                        cueIndex = cue.second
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

    /**
     * Artwork starts loading before playback. Without a controller the Uri is parked in pending
     * and the ticker polls until connectController plays it.
     */
    private fun play(uri: Uri, label: String) {
        loadArtwork(uri, label)
        controller?.let { startPlayback(it, uri, label) } ?: run {
            pending = uri
            handler.post(ticker)
        }
}

    private fun trackAt(positionMs: Long): Int {
        var index = 0
        // Example with chapters [60 000, 120 000] and three titles: 90 000 ms gives index 1. The
        // index is capped at titles.size − 1, so callers must check that titles is not empty, as
        // the ticker does.
        while (index < chapters.size && positionMs >= chapters[index]) index++
        return index.coerceAtMost(titles.size - 1)
    }

    // Loading cover art and
    // track details for a playing source: a background thread reads tags and embedded pictures,
    // then hands the results to the UI and may start a online lookup.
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
        // Called on the UI thread with the result of loadArtwork or lookupDiscogs. A null picture
        // clears both views.
        artwork.setImageBitmap(picture)
        backdrop.setImageBitmap(blurred)
        (backdrop.drawable as? BitmapDrawable)?.setFilterBitmap(true)

        // The file name without its extension, prefixed by the ISO's name for ISO tracks, for
        // example "disc.iso + 01 Intro".
        val name = File(label).name.substringBeforeLast('.')
        val isoName = source.getQueryParameter("iso")?.let { File(it).name }
        val shownName = if (isoName == null) name else "$isoName + $name"
        val tag = track?.takeIf(String::isNotBlank)
        // The title tag wins, then the first chapter title, then the cleaned name, then the raw
        // name when cleaning leaves it blank.
        val header = tag
            ?: titles.firstOrNull()?.takeIf { it.isNotBlank() }
            ?: cleanName(shownName).ifBlank { shownName }

        titleView.text = header
        shownTrack = header
        albumLine = artistLine(performer, album)
        artistView.text = albumLine
        albumYear = yearLine(date, encoded)
        yearView.text = albumYear
        yearView.isVisible = albumYear.isNotEmpty()
        // Embedded video dimensions feed fitVideo early, before the player reports its own size.
        if (videoWidth > 0 && videoHeight > 0) fitVideo(VideoSize(videoWidth, videoHeight))
    }

    /**
     * Clears the old artwork and text at once, then reads tags and pictures on a plain thread.
     * Results are applied only if artworkGeneration has not moved on, so a quick skip never shows
     * the previous item's cover.
     */
    private fun loadArtwork(uri: Uri, label: String) {
        val generation = ++artworkGeneration
        videoAspect = 0f
        artwork.setImageDrawable(null)
        backdrop.setImageDrawable(null)
        // Uris from this app's ".remote" provider count as LAN; everything else counts as device
        // files.
        sourceLabel.text = if (uri.authority == "$packageName.remote") "LAN" else "Файлы устройства"
        titleView.text = File(label).name
        albumLine = ""
        albumYear = ""
        artistView.text = ""
        yearView.text = ""
        yearView.isVisible = false

        // The name whose extension decides how the source is read.
        val displayName = if (uri.authority == IsoFiles.AUTHORITY) {
            // For ISO Uris the entry name is in the "name" parameter; for disc albums, in "path".
            // The extension of this name decides how tags are read.
            uri.getQueryParameter("name") ?: label
        } else {
            uri.getQueryParameter("disc_album")?.let { uri.getQueryParameter("path") ?: uri.path }
                ?: label
        }
        val extension = displayName.substringAfterLast('.', "").lowercase()
        // These formats skip MediaMetadataRetriever. Only dsf still gets tags, through Dsf.tags.
        val rawOnly = extension in setOf("dff", "dsf", "sacd", "2ch", "aob", "wv")
        // The parent folder name of the ISO, path or Uri path, with backslashes made into slashes
        // first. For example ".../Album/disc.iso" gives "Album".
        val discFolder = (uri.getQueryParameter("iso") ?: uri.getQueryParameter("path") ?: uri.path)
            ?.let { File(it.replace('\\', '/')).parentFile?.name }
        val discAlbum = uri.getQueryParameter("disc_album") ?: album
        val albumName = discAlbum ?: discFolder
        val trackHint = File(displayName.replace('\\', '/')).name
        // Tags known before the file is read: the cue entry, else the controller's item for this Uri.
        val metadata = cueItems?.getOrNull(cueIndex)?.mediaMetadata
            ?: controller?.currentMediaItem
                ?.takeIf { it.localConfiguration?.uri == uri }
                ?.mediaMetadata

        Thread {
            var picture: Bitmap? = null
            var title: String? = null
            var performer: String? = metadata?.artist?.toString()
            var date: String? = null
            var album = metadata?.albumTitle?.toString()
            var embeddedWidth = 0
            var embeddedHeight = 0
            // The retriever is released in finally, whether reading succeeds or throws.
            val retriever = MediaMetadataRetriever()
            try {
                if (!rawOnly) {
                    retriever.setDataSource(this, uri)
                    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    // Artist tag, then album-artist tag, then the artist known before reading.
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
                    contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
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
                // Any exception above leaves whatever was read so far, and the name-based
                // fallbacks then apply.
                retriever.release()
            }
            // Codec probe only for the MP4 family.
            val encoded = when (extension) {
                "mp4", "m4a", "m4b", "m4p", "mov", "3gp" -> runCatching {
                    // Any failure in the probe leaves encoded null instead of ending the thread.
                    contentResolver.openFileDescriptor(uri, "r")
                        ?.use { fieldOf(GalnorixNative.mp4CodecProbe(it.fd), "encoded") }
                }.getOrNull()
                else -> null
            }
            // Without an embedded picture, it searches the folder of the ISO or the file. A
            // "source" parameter redirects the search to the share the item came from.
            if (picture == null) {
                val folder = uri.getQueryParameter("iso")?.let(::File)
                    ?: uri.path?.let(::File)
                val source = uri.getQueryParameter("source")?.let(Uri::parse) ?: uri
                picture = if (source.authority == RemoteFiles.AUTHORITY) {
                    remoteFolderArtwork(source)
                } else {
                    folderArtwork(folder?.parentFile)
                }
            }
            runOnUiThread {
                // Dropped when a newer load has started or the activity is going away.
                if (generation != artworkGeneration || isFinishing || isDestroyed) return@runOnUiThread
                showArtwork(
                    label, uri, encoded, embeddedWidth, embeddedHeight,
                    picture, title, performer, album ?: discAlbum, date,
                )
            }
            // Online lookup only for non-video sources lacking a picture or names.
            val needArt = picture == null
            // needNames counts as true when no album is known from either tags or the Uri, or when
            // the artist is unknown. The lookup runs on its own daemon thread, so this loader
            // thread ends without waiting for it.
            val needNames = (album.isNullOrBlank() && discAlbum.isNullOrBlank()) || performer.isNullOrBlank()
            if (Discogs.supports(trackHint) && embeddedWidth == 0 && embeddedHeight == 0 &&
                Discogs.enabled(this) && (needArt || needNames)
            ) {
                Thread {
                    lookupDiscogs(
                        album, albumName, uri, trackHint, picture, title, performer, discAlbum,
                        date, generation, label, encoded, embeddedWidth, embeddedHeight,
                    )
                }.apply { isDaemon = true; name = "galnorix-discogs" }.start()
            }
        }.start()
    }

    // Runs off the UI thread: looks up a Discogs release and fills whatever the tags left blank.
    // The filename hint is only used as a track hint when neither the tags nor the URI name an album.
    private fun lookupDiscogs(
        albumTag: String?,
        albumHint: String?,
        uri: Uri,
        trackHint: String?,
        image: Bitmap?,
        title: String?,
        artist: String?,
        currentAlbum: String?,
        released: String?,
        generation: Int,
        label: String,
        encoded: String?,
        videoWidth: Int,
        videoHeight: Int
    ) {
        // The query is "artist album" when an album tag exists, "A" and "B" giving "A B".
        // Otherwise it is the album hint (disc album or folder name).
        val taggedAlbum = albumTag?.takeIf { it.isNotBlank() }
        val query = taggedAlbum?.let { listOfNotNull(artist?.takeIf { name -> name.isNotBlank() }, it).joinToString(" ") } ?: albumHint
        // The file-name hint goes in only when neither the tags nor the Uri name an album.
        val release = Discogs.lookup(this, query, if (taggedAlbum == null && uri.getQueryParameter("disc_album") == null) trackHint else null)
        if (release != null) {
            // Each field keeps what the tags gave, and Discogs only fills the blanks.
            val cover = image ?: Discogs.cover(this, release)
            val track = title?.takeIf { it.isNotBlank() } ?: Discogs.trackTitle(release, trackHint)
            val performer = artist?.takeIf { it.isNotBlank() } ?: release.artists.takeIf { it.isNotBlank() }
            val albumName = albumTag?.takeIf { it.isNotBlank() }
                ?: currentAlbum?.takeIf { it.isNotBlank() }
                ?: release.title.takeIf { it.isNotBlank() }
            val year = released?.takeIf { it.isNotBlank() } ?: release.year.takeIf { it.isNotBlank() }
            runOnUiThread {
                // Same generation check as in loadArtwork, so a late reply for an old item is
                // dropped.
                if (generation == artworkGeneration && !isFinishing && !isDestroyed) {
                    showArtwork(label, uri, encoded, videoWidth, videoHeight, cover, track, performer, albumName, year)
                }
            }
        }
    }

    // "Artist - Album", the artist alone, or just the cleaned album when no artist is known.
    private fun artistLine(artist: String?, albumName: String?): String {
        // Example: ("Artist", "Album (2019 Remaster)") gives "Artist - Album", because cleanName
        // drops the bracket holding digits.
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
        // Example: year absent and date "20190315" gives "20190315"; yearLine later keeps only its
        // first four digits.
        return date?.takeIf { !it.startsWith("19040101") && !it.startsWith("1904-01-01") }
    }

    // Shows the release year, followed by the encoded year in parentheses when that differs.
    // If only one of them is a valid year, that one is shown alone.
    private fun yearLine(year: String?, encoded: String?): String {
        // Each value is kept only if its first four characters are digits. Example: ("2019-05-01",
        // "2021-02-03") gives "2019 (2021)", and "c. 1999" counts as no year.
        val releaseYear = year?.trim().orEmpty().take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty()
        val encodedYear = encoded?.trim()?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
        return when {
            releaseYear.isEmpty() -> encodedYear.orEmpty()
            encodedYear == null || encodedYear == releaseYear -> releaseYear
            else -> "$releaseYear ($encodedYear)"
        }
    }

    // Drops bracketed parts holding digits or '+', collapses whitespace and trims separators.
    private fun cleanName(name: String?): String {
        if (name == null) return ""
        // Example: "Live [Deluxe] (Disc 1)" becomes "Live [Deluxe]": the bracket with a digit
        // becomes a space and the trailing space is trimmed.
        return name.replace(ALBUM_NOISE) { if (it.value.any(Char::isDigit) || '+' in it.value) " " else it.value }
            .replace(Regex("\\s+"), " ")
            .trim(' ', ',', ';', ':', '-')
    }

    // Picks the best cover image from the folder or its art subfolders: by cover kind first,
    // then folder order, then the shortest file name.
    private fun folderArtwork(folder: File?): Bitmap? = folder?.let { dir ->
        val files = dir.listFiles() ?: emptyArray()
        // Subfolder names are compared in lower case against ART_FOLDERS. Files in the folder
        // itself rank before any subfolder.
        val subfolders = files.filter { it.isDirectory && it.name.lowercase() in ART_FOLDERS }
        val candidates = listOf(dir) + subfolders.sortedBy { it.name.lowercase() }
        // Example: "front.jpg" in "scans" beats "cover.jpg" beside the file, because the kind is
        // compared first. A file that fails to decode gives null.
        candidates.flatMapIndexed { folderRank, candidate ->
            (candidate.listFiles() ?: emptyArray())
                .filter { it.isFile && it.extension.lowercase() in COVER_EXTENSIONS }
                .mapNotNull { coverKind(it.name)?.let { kind -> Triple(kind, folderRank, it) } }
        }.minWithOrNull(compareBy({ it.first }, { it.second }, { it.third.name.length }))
            ?.let { runCatching { BitmapFactory.decodeFile(it.third.absolutePath) }.getOrNull() }
    }

    // Looks for cover art beside the file in its SMB share, then in the art folders below it.
    private fun remoteFolderArtwork(uri: Uri): Bitmap? {
        return runCatching {
            // guest is true only for the text "true" in any letter case; a missing parameter
            // counts as false.
            val share = LanShare(
                uri.getQueryParameter("server").orEmpty(),
                uri.getQueryParameter("share").orEmpty(),
                uri.getQueryParameter("user").orEmpty(),
                uri.getQueryParameter("guest").toBoolean()
            )
            // SMB paths use backslashes. A path without one gives an empty folder, the share's
            // root.
            val audioPath = uri.getQueryParameter("path").orEmpty().replace('/', '\\')
            val folder = audioPath.substringBeforeLast('\\', "")
            SmbSession.open(share.server, share.share, share.guest, share.user, "").use { smb ->
                val listing = smb.list(folder)
                val folders = listing
                    .filter { it.directory && it.name.lowercase() in ART_FOLDERS }
                    .sortedBy { it.name }
                    .map { it.path }
                val searchFolders = listOf(folder) + folders
                searchFolders.flatMapIndexed { depth, dir ->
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

    /**
     * Returns a rank where lower is better: "front" 0, a "cover" or "folder" prefix 1, back-art
     * words 2, anything else null (ignored). "front_inlay.jpg" ranks 0, and "cover_back.jpg" ranks
     * 2 because back art is checked before the prefix.
     */
    private fun coverKind(name: String): Int? {
        val lower = name.lowercase()
        return when {
            "front" in lower -> 0
            BACK_ART.any { it in lower } -> 2
            lower.startsWith("cover") || lower.startsWith("folder") -> 1
            else -> null
        }
    }

    /**
     * Returns the text after the first '=' on the first line that starts with the key. For
     * "codec=x\nencoded=2019-01-01" and "encoded" it returns "2019-01-01"; with no such line it
     * returns null.
     */
    private fun fieldOf(text: String, key: String): String? =
        text.lineSequence().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    private fun startPlayback(player: MediaController, uri: Uri, label: String) {
        // A blank label falls back to the last path segment, then to the whole Uri.
        val item = MediaItem.Builder().setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(label.ifBlank { uri.lastPathSegment ?: uri.toString() }).build()
            )
            .build()
        val queue = cueItems
        playingPlaylist = queue != null
        // A pending cue queue wins over the single item and is used only once; playingPlaylist
        // records which one was loaded.
        if (queue != null) {
            player.setMediaItems(queue, cueIndex, 0)
            cueItems = null
        } else player.setMediaItem(item)
        // playWhenReady is set after prepare, and the ticker is posted so the views follow the new
        // item at once.
        player.prepare()
        player.playWhenReady = playOnOpen
        handler.post(ticker)
    }

    private fun showVideo(player: MediaController) {
        // Binds the surface once, and only while the frame fills the player
        if (videoSurfaceBound) return
        // Requiring the frame to match the root means its full-screen layout params have already
        // been applied.
        if (videoFrame.width <= 0 || videoFrame.width != playerRoot.width || videoFrame.height != playerRoot.height) return
        val surface = videoSurface.holder.surface
        // A surface that is not created or no longer valid is not bound; surfaceCreated tries
        // again later.
        if (surface == null || !surface.isValid) return
        videoSurfaceBound = true
        player.setVideoSurface(surface)
    }

    private fun fitVideo(size: VideoSize) {
        if (size.width > 0 && size.height > 0) {
            // pixelWidthHeightRatio turns stored pixels into display shape; 1920×1080 at ratio 1
            // gives about 1.778.
            videoAspect = size.width * size.pixelWidthHeightRatio / size.height
        }
        val aspect = videoAspect
        if (aspect <= 0f) return
        val width = videoFrame.width
        val height = videoFrame.height
        if (width <= 0 || height <= 0) return
        // Fit the video inside the frame, keeping its aspect.
        var surfaceWidth = width
        // Fits to the width first and falls back to the height. Example: a 2400×1000 frame gives
        // 1350 px high at full width, which is too tall, so the surface becomes 1777×1000 and is
        // centred.
        var surfaceHeight = (width / aspect).toInt()
        if (surfaceHeight > height) {
            surfaceHeight = height
            surfaceWidth = (height * aspect).toInt()
        }
        val lp = videoSurface.layoutParams
        // Skips new params when the size is unchanged, so the ticker does not trigger a layout
        // pass every tick.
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

    /**
     * Negative values, such as an unknown duration, show "0:00". Minutes do not wrap into hours: 3
     * 725 000 ms gives "62:05".
     */
    private fun clock(ms: Long): String {
        val s = if (ms > 0) ms / 1000 else 0L
        return "%d:%02d".format(s / 60, s % 60)
    }

    private companion object {
        /**
         * Request code for FileBrowserActivity. navigateTrack also passes it when it sends an
         * Intent it built itself to onActivityResult.
         */
        private const val REQ_OPEN = 1
        private const val REQ_LAN = 2

        // Idle delay before the controls hide.
        private const val UI_HIDE_MS = 5000L

        /**
         * Compared against lowercased extensions, for local files and SMB entries alike.
         */
        val COVER_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

        // Bracketed or parenthesised parts of an album name, one level of nested parentheses allowed.
        private val ALBUM_NOISE = Regex("\\([^()]*(?:\\([^()]*\\)[^()]*)*\\)|\\[[^\\[\\]]*\\]")

        /**
         * Matched against lowercased folder names in folderArtwork and remoteFolderArtwork.
         */
        private val ART_FOLDERS = setOf("art", "artwork", "cover", "covers", "scan", "scans", "pics")

        /**
         * Matched as substrings by coverKind, so any name containing "disc" also ranks as back
         * art.
         */
        val BACK_ART = listOf("back", "rear", "inlay", "inside", "booklet", "tray", "disc")
    }
    private data class EncodeProfile(val codec: String, val layout: String, val bitrate: Int, val path: String)
}
