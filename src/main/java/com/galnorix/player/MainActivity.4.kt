package com.galnorix.player

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.media3.session.MediaController
import java.io.File

class MainActivity : Activity() {

    private var controller: MediaController? = null
    private lateinit var nowPlaying: TextView

    // Playback scene: backdrop, artwork and the video surface.
    private lateinit var playerRoot: FrameLayout
    private lateinit var backdrop: ImageView
    private lateinit var backdropShade: View
    private lateinit var videoFrame: FrameLayout
    private lateinit var artwork: ImageView
    private lateinit var videoSurface: SurfaceView
    private lateinit var objectScene: ObjectSceneView

    // Track info labels and control rows.
    private lateinit var titleView: TextView
    private lateinit var artistView: TextView
    private lateinit var yearView: TextView
    private lateinit var toolbar: LinearLayout
    private lateinit var timeRow: LinearLayout
    private lateinit var screenDimmer: ScreenDimmer
    private lateinit var settingsDialog: SettingsDialog
    private var bufferingPulse: ValueAnimator? = null

    private lateinit var browserButton: ImageButton
    private lateinit var audioTrackButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var jocButton: Button
    private lateinit var trackButton: Button
    private lateinit var seekBar: SeekBar
    private lateinit var elapsed: TextView
    private lateinit var status: TextView

    private var dragging = false
    private var videoSurfaceBound = false

    // True while the video surface should be attached for the current track.
    private var videoAttached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh launch without a path opens the file picker first.
        val browseOnStart = savedInstanceState == null && intent?.getStringExtra("path") == null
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
                packageManager.hasSystemFeature("android.software.leanback")
        // Either signal marks a TV: the television UI mode or the leanback feature.
        if (isTv) requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.rgb(16, 14, 21)

        // --- Root ---------------------------------------------------------------
        playerRoot = FrameLayout(this).apply {
            // Same color as the navigation bar set above.
            setBackgroundColor(Color.rgb(16, 14, 21))
            // The player stays hidden behind the picker on a fresh launch instead of showing its
            // empty state.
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
        // -1 is MATCH_PARENT; the order of addView sets z-order, so the shade sits above the
        // backdrop.
        playerRoot.addView(backdrop, FrameLayout.LayoutParams(-1, -1))
        playerRoot.addView(backdropShade, FrameLayout.LayoutParams(-1, -1))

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
        videoFrame.addView(artwork, FrameLayout.LayoutParams(-1, -1))
        // Hidden until video is shown.
        videoSurface = SurfaceView(this).apply {
            visibility = View.GONE
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // A new surface is bound only while the current track wants video; audio
                    // tracks leave it unused.
                    if (videoAttached) controller?.let { showVideo(it) }
                }
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // The surface is released from the controller before it is destroyed, so
                    // rendering never targets a dead surface.
                    controller?.clearVideoSurface(holder.surface)
                    // Resetting the flag lets the videoFrame layout listener or the next
                    // surfaceCreated bind the new surface.
                    videoSurfaceBound = false
                }
            })
        }
        // Added after the artwork, so the surface draws above it once visible.
        videoFrame.addView(videoSurface, FrameLayout.LayoutParams(-1, -1))

        // Object scene overlay, hidden by default; its clock follows the current player.
        objectScene = ObjectSceneView(this).apply {
            visibility = View.GONE
            setClock {
                // With no current player the scene clock reads 0.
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
        seekBar = object : SeekBar(this) {}
        // All position conversions divide by this same 1000.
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
                    // The bar runs 0 to 1000, so a position is progress times duration over 1000;
                    // 250 of a 240000 ms track previews 60000 ms. The Long product comes before
                    // the division so it neither overflows Int nor rounds to zero.
                    if (duration > 0L) elapsed.text = clock(progress.toLong() * duration / 1000L)
                }
                if (fromUser && !dragging) controller?.let {
                    // A duration that is not positive (unknown or empty) skips the seek, so the
                    // position is never computed from it.
                    if (it.duration > 0) it.seekTo(progress.toLong() * it.duration / 1000L)
                }
            }
            override fun onStartTrackingTouch(bar: SeekBar?) { dragging = true }
            override fun onStopTrackingTouch(bar: SeekBar?) {
                dragging = false
                controller?.let {
                    val duration = it.duration
                    if (duration > 0) it.seekTo(bar!!.progress.toLong() * duration / 1000L)
                }
            }
        })
        // Index 1 puts the bar after the first child of timeRow; timeRow must already hold at
        // least one child, or addView throws.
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
            // Padding here is in raw pixels, not dp.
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
        settingsDialog = SettingsDialog(this, isTv, onOutputChanged = {
            refreshOutputBadge()
            // Restart the current item at its position so the new output takes effect.
            controller?.let {
                // With no current item there is nothing to restart, and the call only refreshes
                // the badge.
                if (it.currentMediaItem != null) {
                    // Position and play state are read before stop(), so the restart resumes at
                    // the same point and keeps its play or pause state.
                    val position = it.currentPosition
                    val playing = it.playWhenReady
                    it.stop()
                    // The seek comes before prepare() so preparation starts at the saved position.
                    it.seekTo(position)
                    it.prepare()
                    it.playWhenReady = playing
                }
            }
        }, onActivity = {
            screenDimmer.wake()
        }, isCueEligible = {
            videoAttached && controller?.isPlaying == true
        })
        settingsDialog.setOnDismissListener { screenDimmer.wake() }

        setContentView(playerRoot)

        // Re-layout whenever the root's size changes (rotation, resize).
        playerRoot.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) layoutPlayer()
        }
        layoutPlayer()
        // Default focus on the first toolbar control.
        toolbar.getChildAt(0).requestFocus()

        connectController()

        val intentPath = intent?.getStringExtra("path")
        if (intentPath != null) {
            val file = File(intentPath)
            // The file is opened read-only.
            openMedia(Uri.fromFile(file), intentPath) { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }
        }
    }

    /**
     * Size is in sp; the shadow keeps the text readable over the backdrop.
     */
    private fun label(text: String, sizeSp: Float, color: Int): TextView = TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        setShadowLayer(2f, 0f, 1f, Color.BLACK)
    }

}
