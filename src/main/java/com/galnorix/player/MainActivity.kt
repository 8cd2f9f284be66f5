package com.galnorix.player

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController

import com.google.common.util.concurrent.ListenableFuture

class MainActivity : Activity() {

    /**
     * Bound to the main looper, so the posted ticker and hideUi runnables run on the UI thread,
     * where views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = Runnable { }
    private val hideUi = Runnable { }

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

    private var settingsDialog: SettingsDialog? = null

    private val listener = object : Player.Listener { }

    internal var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null

    private var opening = false
    private var openGeneration = 0
    private var playOnOpen = true

    /** Re-opens the source most recently opened. */
    private var lastOpen: (() -> ParcelFileDescriptor?)? = null

    // A URI waiting to be opened.
    private var pending: Uri? = null

    // Counts artwork loads so that a stale load can be told apart from the current one.
    private var artworkGeneration = 0

    private var browserButton: ImageButton? = null
    private var previousButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var normalizationLabel: TextView? = null
    private var outputBadge: TextView? = null
    private var trackButton: Button? = null
    private var audioScroll: HorizontalScrollView? = null
    private var audioRow: LinearLayout? = null
    private var formatChain: TextView? = null
    private var jocButton: Button? = null
    private var audioTrackButton: ImageButton? = null

    // Audio-track labels currently shown on the bar
    private var shownAudio: List<String> = emptyList()

    private var dragging = false
    private var hideScheduled = false
    private var lastInput = 0L

    private var shownTrack: String? = null

    private var uiHidden = false

    /**
     * Packs to the opaque colour 0xFFDAC79E, since 218, 199 and 158 are 0xDA, 0xC7 and 0x9E.
     */
    private val gold = Color.rgb(218, 199, 158)

    private var updateChecked = false

    // True once the video surface has been attached to the player.
    private var videoAttached = false

    private var videoSurfaceBound = false
    private var videoAspect = 0f

    private var objectSceneShowing = false

    private var shownDiscProgram: Uri? = null

    private var bufferingPulse: ValueAnimator? = null
    private var sawBuffering = false

    /**
     * Starts empty and is internal, so other code in the module can read or replace it.
     */
    internal var chapters = LongArray(0)
    private var titles = arrayOf<String>()
    /**
     * The Paint is built on first access rather than when the activity is constructed.
     */
    private val chapterPaint by lazy { Paint() }

    private var album: String? = null
    private var albumLine = ""
    private var albumYear = ""

    private var fileItems: List<MediaItem> = emptyList()
    private var playlistItems = false
    private var cueItems: List<MediaItem>? = null
    private var cueIndex = 0

    private var downPressFirst = 0L
    private var downPresses = 0
    private var exitBackUntil = 0L
    private var exitToast: Toast? = null
    private var sceneToast: Toast? = null

    private companion object {
        /**
         * Request codes must stay distinct so that each returned result can be told apart from the
         * others.
         */
        private const val REQ_OPEN = 1
        private const val REQ_LAN = 2

        // Idle delay before the controls hide.
        private const val UI_HIDE_MS = 5000L

        /**
         * Set lookups are case-sensitive and every entry is lowercase, so an extension such as
         * "JPG" matches only after being lowercased.
         */
        val COVER_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

        // Bracketed or parenthesised parts of an album name, one level of nested parentheses allowed.
        private val ALBUM_NOISE = Regex("\\([^()]*(?:\\([^()]*\\)[^()]*)*\\)|\\[[^\\[\\]]*\\]")

        /**
         * Also lowercase, so folder names need lowercasing before the lookup.
         */
        private val ART_FOLDERS = setOf("art", "artwork", "cover", "covers", "scan", "scans", "pics")

        val BACK_ART = listOf("back", "rear", "inlay", "inside", "booklet", "tray", "disc")
    }
}
