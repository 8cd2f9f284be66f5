package com.galnorix.player

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import java.util.Locale

class MainActivity : Activity() {
    private lateinit var seekBar: SeekBar
    private var dragging = false
    private lateinit var videoFrame: FrameLayout
    private lateinit var videoSurface: SurfaceView
    private lateinit var artwork: ImageView
    private lateinit var loadingView: FrameLayout
    private lateinit var titleView: TextView
    var controller: MediaController? = null
    private var shownDiscProgram: Uri? = null
    private var shownTrack: String? = null
    private var playlistItems = false
    private var shownAudio: List<String> = emptyList()
    private lateinit var pauseButton: ImageButton
    private lateinit var trackButton: Button
    private lateinit var audioTrackButton: ImageButton
    private lateinit var audioRow: LinearLayout
    private lateinit var formatChain: TextView
    private lateinit var normalizationLabel: TextView
    private lateinit var artistView: TextView
    private lateinit var status: TextView
    private lateinit var nowPlaying: TextView
    private lateinit var elapsed: TextView
    private lateinit var total: TextView

    private val gold = Color.rgb(0xDA, 0xC7, 0x9E)
    var chapters: LongArray = LongArray(0)
    private var titles: Array<String> = emptyArray()
    private var album: String? = null
    private var albumLine: String = ""
    private var albumYear: String = ""
    private lateinit var yearView: TextView
    private val chapterPaint: Paint by lazy {
        Paint().apply {
            color = gold; alpha = 190; strokeWidth = dp(2).toFloat(); isAntiAlias = true
        }
    }
    private var videoAttached = false
    private var opening = false
    private var videoSurfaceBound = false
    private var sawBuffering = false
    private val handler = Handler(Looper.getMainLooper())
    private var hideScheduled = false
    private var uiHidden = false
    private var lastInput = 0L

    /**
     * Runs on the main looper every 500 ms while playback is active. It stops itself in STATE_IDLE
     * and STATE_ENDED, and the player listener restarts it on the next state change.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Until the controller connects, this shows a placeholder and retries every 500 ms
            // without touching the rest of the UI.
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
            val chain = PlaybackStatus.chain
            formatChain.text = chain.replace(" -> ", "  ›  ")
            formatChain.contentDescription = chain
            val normalization = PlaybackStatus.player?.normalizationDb
            val normalizationText = normalization?.let {
                String.format(Locale.ROOT, "Нормализация: %+.1f dB", it)
            } ?: ""
            // Relayout happens only when the label text changes, not on every tick.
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
            player.currentMediaItem?.localConfiguration?.uri?.let { currentUri ->
                if (currentUri.getQueryParameter("disc_album") != null) {
                    val program = DiscAlbum.selected(currentUri, PlaybackStatus.audioTrack)
                    // The chapter table is reloaded only when a different disc program is
                    // selected. Clearing shownTrack forces the chapter title below to be written
                    // again even if the text matches.
                    if (program != shownDiscProgram) {
                        shownDiscProgram = program
                        chapters = DiscAlbum.chapterStarts(program)
                        titles  = DiscAlbum.chapterTitles(program).toTypedArray()
                        album   = program.getQueryParameter("disc_album")
                        shownTrack = null
                        seekBar.invalidate()
                    }
                }
            }
            trackButton.isEnabled = audioTracks.size > 1
            audioTrackButton.contentDescription = "Звук: аудиодорожки и нормализация"
            trackButton.text = if (audioTracks.size > 1) "Дорожка ${PlaybackStatus.audioTrack + 1}/${audioTracks.size}" else "Дорожка"
            // Without explicit loudness labels, one chip per audio track is shown, but only when
            // there are at least two tracks.
            val loudnessLabels = PlaybackStatus.audioLabels.ifEmpty {
                if (audioTracks.size > 1) audioTracks else emptyList()
            }
            // Chips are rebuilt only when the label list changes, so they are not recreated every
            // 500 ms.
            if (loudnessLabels != shownAudio) {
                shownAudio = loudnessLabels
                audioRow.removeAllViews()
                loudnessLabels.forEachIndexed { index, label ->
                    trackChip(label).apply {
                        setOnClickListener {
                            PlaybackStatus.player?.selectAudioTrack(index)
                            // Removing the pending tick first keeps a single ticker chain. Running
                            // it after 250 ms shows the new selection sooner than the regular 500
                            // ms period.
                            handler.removeCallbacks(ticker)
                            handler.postDelayed(ticker, 250L)
                        }
                    }.also { audioRow.addView(it, LinearLayout.LayoutParams(-2, dp(40)).apply {
                        rightMargin = dp(8)
                    }) }
                }
                layoutPlayer()
            }
            val canSelectAudio = loudnessLabels.size > 1
            for (index in 0 until audioRow.childCount) audioRow.getChildAt(index).apply {
                isEnabled = canSelectAudio
                alpha = if (canSelectAudio) 1f else .55f
                isSelected = canSelectAudio && index == PlaybackStatus.audioTrack
            }

            // Элементы плейлиста несут заголовок дорожки в displayTitle.
            val curDisplayTitle = player.mediaMetadata.displayTitle
            if (playlistItems && curDisplayTitle != null) {
                val ct = curDisplayTitle.toString()
                if (ct != shownTrack) {
                    shownTrack = ct
                    titleView.text = ct
                }
            }
            // Заголовок главы по текущей позиции воспроизведения.
            if (titles.isNotEmpty()) {
                val ti = trackAt(player.currentPosition)
                val ct = titles[ti]
                if (ct != shownTrack) {
                    shownTrack = ct
                    titleView.text = ct
                }
            }
            if (artistView.text.toString() != albumLine) artistView.text = albumLine
            if (yearView.text.toString() != albumYear) { yearView.text = albumYear; yearView.visibility = if (albumYear.isEmpty()) View.GONE else View.VISIBLE }
            if (!dragging) elapsed.text = clock(player.currentPosition)
            total.text = if (duration > 0) clock(duration) else "—"
            pauseButton.contentDescription = if (player.playWhenReady) "Пауза" else "Воспроизвести"
            pauseButton.setImageResource(if (player.playWhenReady) R.drawable.ic_pause else R.drawable.ic_play)
            val hasVideo = PlaybackStatus.video
            if (opening) {
                // The loading view is dismissed by READY or ENDED only after BUFFERING has been
                // seen, so a state reported before loading starts does not hide it. An error
                // dismisses it at once.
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
            updateBufferingPulse(
                player.playerError == null &&
                    (opening || player.playbackState == Player.STATE_BUFFERING)
            )
            videoFrame.keepScreenOn = hasVideo && player.playWhenReady &&
                player.playbackState != Player.STATE_ENDED && player.playerError == null
            // The surface is attached or cleared only when video availability flips. While video
            // stays on, showVideo runs again each tick.
            if (hasVideo != videoAttached) {
                videoAttached = hasVideo
                layoutPlayer()
                if (hasVideo) {
                    videoSurface.visibility = View.VISIBLE
                    artwork.visibility = View.GONE
                    showVideo(player)
                } else {
                    videoSurfaceBound = false
                    player.clearVideoSurface()
                    videoSurface.visibility = View.GONE
                    artwork.visibility = View.VISIBLE
                }
            } else if (hasVideo) {
                showVideo(player)
            }
            if (videoAttached) fitVideo(player.videoSize)
            // Auto-hide is scheduled once per visible period. Any other condition (paused, no
            // video, settings open) reveals the UI and cancels the pending hide.
            if (videoAttached && player.isPlaying && !settingsShowing()) {
                if (!hideScheduled && !uiHidden) {
                    hideScheduled = true
                    handler.postDelayed(hideUi, 5000)
                }
            } else if (uiHidden || hideScheduled) {
                revealUi()
            }
            if (!dragging && duration > 0) {
                // Progress uses a 0..1000 scale. For example, 30 000 ms of 120 000 ms gives 250.
                // The duration > 0 guard skips an unknown or zero duration.
                seekBar.progress = ((player.currentPosition * 1000) / duration).toInt().coerceIn(0, 1000)
            }
            seekBar.isEnabled = duration > 0 && player.isCurrentMediaItemSeekable
            if (player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED) {
                handler.postDelayed(this, 500)
            }
        }
    }

    private val hideUi = Runnable {
        hideScheduled = false
        // Hiding is pushed back until 5000 ms have passed since the last input. If input came 2000
        // ms ago, this re-posts after 3000 ms.
        val quietFor = SystemClock.uptimeMillis() - lastInput
        if (quietFor < 5000) {
            hideScheduled = true
            handler.postDelayed(hideUi, 5000 - quietFor)
        } else if (videoAttached && controller?.isPlaying == true && !settingsShowing()) {
            showUi(false)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            status.text = "player state=${stateName(state)}"
            updateBufferingPulse(opening || state == Player.STATE_BUFFERING)
            // Removing before posting keeps exactly one ticker chain. It also restarts the ticker
            // after it stopped itself in IDLE or ENDED.
            handler.removeCallbacks(ticker)
            handler.post(ticker)
            // Автопереход к следующей дорожке по STATE_ENDED.
            if (state == Player.STATE_ENDED) navigateTrack(1, true)
        }

        override fun onPlayerError(error: PlaybackException) {
            updateBufferingPulse(false)
            status.text = "ERROR: ${error.message}"
            artistView.text = "Ошибка воспроизведения: ${error.message}"
            videoFrame.keepScreenOn = false
            // The ticker stays stopped after an error until the next playback state change posts
            // it again.
            handler.removeCallbacks(ticker)
        }

        // Обложку загружаем при каждом переходе, кроме смены плейлиста.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            hideObjectScene()
            // hideObjectScene runs for every transition, including a playlist change, before the
            // early return.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return
            val uri = mediaItem?.localConfiguration?.uri ?: return
            loadArtwork(uri, mediaItem.mediaMetadata.title?.toString() ?: uri.lastPathSegment ?: "")
        }
    }
}
