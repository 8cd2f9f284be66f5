/*
 * Drives MainActivity through its UI under Robolectric: each test binds PlaybackService, opens a
 * file by path or by a simulated browser result, then clicks, touches and keys views found by
 * content description and waits for the controller, PlaybackStatus and the view tree to follow.
 * HostAudioTrack makes audio advance only as the main looper's clock is idled, so positions,
 * chapter titles, control hiding and dimming are reached by idling set spans. Fixtures are
 * PlaybackTest's WAV tones and a Matroska file with two audio tracks built here.
 */
package com.galnorix.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import com.galnorix.player.PlaybackTest.Companion.waitFor
import com.galnorix.player.PlaybackTest.Companion.wav
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * HostAudioTrack replaces Robolectric's track for every test here; otherwise a file would be
 * consumed at once and mid-file seeks and pauses could not be observed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudioTrack::class])
class PlayerScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by bind(); the exit test hands this service its start command itself.
     */
    private var service: PlaybackService? = null

    @Test
    fun transportPlaysPausesSeeksAndStepsThroughPlaylistAndFolder() {
        // Three 8 s tones; with the sheet below, b becomes two items of 0–6 s and 6–8 s, INDEX 01
        // 00:06:00 being minutes:seconds:frames.
        val (a, b, c) = listOf("a", "b", "c").map { wav(folder.newFile("$it.wav"), 8000) }
        // b.wav is a CUE album of two tracks, so it plays as a playlist.
        folder.newFile("b.cue").writeText("FILE \"b.wav\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    INDEX 01 00:06:00\n")
        // A fresh start has nothing to seek; the browser's pick then plays.
        bind()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = { activity.controller!! }
        val seek = activity.view("Позиция воспроизведения") as SeekBar
        val pause = activity.view("Воспроизвести") as ImageButton
        // No path extra is given, so the bar stays disabled until the browser's result arrives.
        waitFor { !seek.isEnabled }
        // receiveResult returns the browser's selection against the intent MainActivity started
        // for a result, as Android would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            FileBrowserActivity.selection(activity, Uri.fromFile(b), b.name))
        waitFor { player().isPlaying && pause.contentDescription == "Пауза" }
        assertEquals(R.drawable.ic_pause, shadowOf(pause.drawable).createdFromResId)
        pause.performClick()
        waitFor { pause.contentDescription == "Воспроизвести" }
        assertFalse(player().playWhenReady)
        assertEquals(R.drawable.ic_play, shadowOf(pause.drawable).createdFromResId)

        // A key seeks at once, by a twentieth of the bar.
        val progress = seek.progress
        assertTrue(seek.requestFocus())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // The bar runs 0–1000 over the 6000 ms first CUE track: from progress 0 one DPAD_RIGHT
        // adds 50, landing at 50 × 6000 / 1000 = 300 ms.
        waitFor { player().currentPosition == (progress + 50) * 6000L / 1000 }
        // A drag previews the time and seeks on release.
        touch(activity, seek, MotionEvent.ACTION_DOWN, .5f)
        touch(activity, seek, MotionEvent.ACTION_MOVE, .75f)
        // While dragging, the first TextView beside the bar shows 0.75 × 6000 = 4500 ms as 0:04,
        // yet the player keeps the key-seek position until release.
        assertEquals("0:04", views(seek.parent as View).filterIsInstance<TextView>().first().text)
        assertEquals((progress + 50) * 6000L / 1000, player().currentPosition)
        touch(activity, seek, MotionEvent.ACTION_UP, .75f)
        waitFor { player().currentPosition == 4500L }

        // Next: the CUE's second track, then the next file; previous: back through the folder.
        val next = activity.view("Следующий трек или глава")
        val previous = activity.view("Предыдущий трек или глава")
        next.performClick()
        waitFor { player().currentMediaItemIndex == 1 }
        next.performClick()
        // The second next leaves the CUE playlist for c, and as playback was paused, c arrives
        // paused.
        waitFor { activity.playing == Uri.fromFile(c) }
        assertFalse(player().playWhenReady)
        previous.performClick()
        waitFor { activity.playing == Uri.fromFile(b) && player().mediaItemCount == 2 }
        previous.performClick()
        // From b, previous moves to the prior file a, at its start.
        waitFor { activity.playing == Uri.fromFile(a) && player().currentPosition == 0L }
        // Back from the first file restarts it.
        waitFor { seek.isEnabled }
        // Half of a's 8000 ms is 4000 ms, where the release seeks.
        touch(activity, seek, MotionEvent.ACTION_DOWN, .5f)
        touch(activity, seek, MotionEvent.ACTION_UP, .5f)
        waitFor { player().currentPosition == 4000L }
        previous.performClick()
        waitFor { player().currentPosition == 0L }
        assertEquals(Uri.fromFile(a), activity.playing)

        // At its end a file gives way to the next one, playing.
        pause.performClick()
        waitFor { activity.playing == Uri.fromFile(b) && player().isPlaying }
    }

    @Test
    fun soundMenuStoresNormalizationAndSelectsAudioTracks() {
        val activity = open(mkv(folder.newFile("two.mkv"), 3000))
        val player = { activity.controller!! }
        val audio = { player().currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO } }
        // Waits until both PlaybackStatus and the controller's track groups list two audio tracks
        // before opening the menu.
        waitFor { PlaybackStatus.audioTracks.size == 2 && audio().size == 2 }
        activity.view("Звук: аудиодорожки и нормализация").performClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        val normalization = views(menu.window!!.decorView).filterIsInstance<Switch>().single()
        normalization.performClick()
        assertTrue(app.getSharedPreferences("galnorix", 0).getBoolean("normalization_enabled", false))
        assertEquals(2, menu.listView.adapter.count)
        // Picking the second entry dismisses the dialog and selects the second audio group, which
        // PlaybackStatus mirrors as index 1.
        shadowOf(menu).clickOnItem(1)
        assertFalse(menu.isShowing)
        waitFor { audio()[1].isSelected && PlaybackStatus.audioTrack == 1 }
        // In portrait the same choice is a row of chips.
        val chips = { views(activity.window.decorView).filter { it is Button && it.text in PlaybackStatus.audioTracks } }
        waitFor { chips().size == 2 && chips()[1].isSelected }
        assertTrue(chips()[1].isShown)
        chips()[0].performClick()
        waitFor { audio()[0].isSelected && chips()[0].isSelected }
    }

    @Test
    fun settingsStoreChoicesAndRestartTheItemWhereItWas() {
        val activity = open(wav(folder.newFile("tone.wav"), 8000))
        val player = { activity.controller!! }
        val states = mutableListOf<Int>()
        // A second of playback first, so the paused position lies well inside the 8 s item.
        waitFor { player().currentPosition > 1000 }
        player().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { states += state }
        })
        activity.view("Пауза").performClick()
        // Idling a second while paused shows the position holds before it is recorded.
        idle(1_000)
        val paused = player().currentPosition
        activity.view("Настройки").performClick()
        val settings = ShadowDialog.getLatestDialog() as SettingsDialog
        val row = { text: String -> views(settings.window!!.decorView).single { it is TextView && it.text == text } }
        val prefs = app.getSharedPreferences("galnorix", 0)
        // The output format restarts the item at its position, still paused.
        row("TrueHD до 192 кГц").performClick()
        assertEquals("truehd", prefs.getString("audio_out", null))
        assertEquals("truehd", prefs.getString("output_mode", null))
        // STATE_IDLE among the recorded states shows the player went through a stop and a fresh
        // prepare.
        waitFor { Player.STATE_IDLE in states && player().playbackState == Player.STATE_READY }
        assertEquals(paused, player().currentPosition)
        assertFalse(player().playWhenReady)
        // The listening mode does the same, playing on as it played.
        activity.view("Воспроизвести").performClick()
        waitFor { player().isPlaying && player().currentPosition > paused }
        // Cleared so the IDLE check below sees only the restart caused by the listening mode.
        states.clear()
        val playing = player().currentPosition
        row("Бинауральный (наушники)").performClick()
        assertTrue(prefs.getBoolean("force_binaural", false))
        waitFor { Player.STATE_IDLE in states && player().isPlaying }
        // The item restarts where it was and plays on, so the position never goes back.
        assertTrue(player().currentPosition >= playing)

        // Discogs is toggled against whatever value it held.
        val discogs = Discogs.enabled(app)
        row("Использовать Discogs").performClick()
        assertEquals(!discogs, Discogs.enabled(app))
        // Enabling dimming stores 1 minute; one DPAD_RIGHT on the delay control raises it to 2 and
        // updates its label.
        row("Затемнять экран").performClick()
        assertEquals(1, prefs.getInt("screen_dim_minutes", 0))
        val minutes = views(settings.window!!.decorView).single { it.contentDescription == "Задержка затемнения в минутах" }
        minutes.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(2, prefs.getInt("screen_dim_minutes", 0))
        assertTrue(views(settings.window!!.decorView).any { it is TextView && it.text == "Через 2 мин." })
        row("‹  Назад").performClick()
        assertFalse(settings.isShowing)
    }

    @Test
    fun screenDimsAfterTheIdleMinutesAndWakesOnTouchOrKey() {
        app.getSharedPreferences("galnorix", 0).edit().putInt("screen_dim_minutes", 1).commit()
        val activity = open(wav(folder.newFile("tone.wav"), 1000))
        val shade = activity.shade
        // Playback moves the clock on its own; the idle count starts with a touch once it has ended.
        waitFor { activity.controller?.playbackState == Player.STATE_ENDED }
        // The touch restarts the idle count: 58 s later the shade is still hidden, and at 61 s in
        // all it shows.
        touchDown(activity)
        idle(58_000)
        assertEquals(View.GONE, shade.visibility)
        idle(3_000)
        assertEquals(View.VISIBLE, shade.visibility)
        // The waking touch is taken by the shade.
        assertTrue(touchDown(activity))
        assertEquals(View.GONE, shade.visibility)
        idle(61_000)
        assertEquals(View.VISIBLE, shade.visibility)
        // A DPAD_CENTER key also wakes the screen and is reported as handled.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        assertEquals(View.GONE, shade.visibility)
    }

    @Test
    fun backTwiceWithinTwoSecondsStopsPlaybackAndTheService() {
        val activity = open(wav(folder.newFile("tone.wav"), 8000))
        waitFor { activity.controller!!.isPlaying }
        // The first back shows the toast; after 2.1 s that window has lapsed, so the next back
        // only shows it again and the third, inside two seconds, finishes.
        back(activity)
        assertEquals("Нажмите еще раз для выхода", ShadowToast.getTextOfLatestToast())
        idle(2_100)
        back(activity)
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Player.STATE_IDLE, PlaybackStatus.player!!.playbackState)
        // Android hands the exit to the service (the other starts are the session's own).
        val exit = generateSequence { shadowOf(app).nextStartedService }.first { it.action == PlaybackService.ACTION_EXIT }
        service!!.onStartCommand(exit, 0, 1)
        assertEquals(null, PlaybackStatus.player)
        assertTrue(service!!.sessions.isEmpty())
    }

    @Test
    fun outputBadgeFollowsOutputsAndListeningModeAndVersionsAreShown() {
        val activity = open(wav(folder.newFile("tone.wav"), 8000))
        waitFor { activity.controller!!.isPlaying }
        // The footer joins the app's version name and the native library's version on two lines.
        assertTrue(PlaybackTest.texts(activity.window.decorView).contains("apk ${BuildConfig.VERSION_NAME}\nlib ${GalnorixNative.version()}"))
        val badge = activity.view("Аудиовыход") as TextView
        assertEquals("Аудиовыход", badge.text)
        // Robolectric's AudioManager is told the output is now an HDMI device; the badge is polled
        // until it relabels.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build()))
        waitFor { badge.text == "HDMI" }
        // Binaural listening shows the headphones instead of a name.
        activity.view("Настройки").performClick()
        val settings = ShadowDialog.getLatestDialog()
        views(settings.window!!.decorView).single { it is TextView && it.text == "Бинауральный (наушники)" }.performClick()
        assertEquals("Наушники, бинауральный звук", badge.contentDescription)
        // In binaural mode the badge drops its text and carries the headphones icon as its left
        // compound drawable, with the description naming it instead.
        assertEquals("", badge.text)
        assertEquals(R.drawable.ic_headphones, shadowOf(badge.compoundDrawables[0]).createdFromResId)
    }

    @Test
    fun videoTakesTheArtworkPlaceAndHidesTheControlsWhilePlaying() {
        app.getSharedPreferences("galnorix", 0).edit().putInt("screen_dim_minutes", 1).commit()
        // A 48 s tone, long enough for the control-hiding steps that follow.
        val activity = open(wav(folder.newFile("long.wav"), 48_000))
        waitFor { activity.controller!!.isPlaying }
        val surface = views(activity.window.decorView).single { it is SurfaceView }
        val artwork = activity.view("Обложка альбома")
        val pause = activity.view("Пауза")
        val shade = activity.shade
        // ExoPlayer decodes no video here; the player reports a video track as it would.
        val video = { ms: Long -> repeat((ms / 50).toInt()) { PlaybackStatus.video = true; idle(50) } }
        video(1_000)
        assertEquals(View.VISIBLE, surface.visibility)
        assertEquals(View.GONE, artwork.visibility)
        assertTrue((surface.parent as View).keepScreenOn)
        assertTrue(pause.isShown)
        // After 6 s of video the transport controls hide.
        video(5_000)
        assertFalse(pause.isShown)
        // A touch during video is consumed and brings the controls back; 4 s later they are still
        // up.
        assertTrue(touchDown(activity))
        assertTrue(pause.isShown)
        video(4_000)
        assertTrue(pause.isShown)
        // Playing video counts as input: the screen dims only a minute after it ends.
        video(61_000)
        // Over a minute has passed since the last touch, so only the video flag keeps the shade
        // hidden.
        assertEquals(View.GONE, shade.visibility)
    }

    @Test
    fun trackInfoComesFromTagsAndFolderAndChapterTitlesFollowThePosition() {
        val file = wav(File(folder.newFolder("Album"), "01.wav"), 8000)
        // An 8×8 JPEG beside the file; the artwork view is awaited until it holds a drawable.
        FileOutputStream(File(file.parentFile, "cover.jpg")).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Robolectric's retriever answers only for metadata registered under the same DataSource
        // the app opens, here the file's URI.
        val source = DataSource.toDataSource(app, Uri.fromFile(file))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Песня")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Исполнитель")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Альбом (Remaster 2011)")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999")
        val activity = open(file)
        val artwork = activity.view("Обложка альбома") as ImageView
        waitFor { artwork.drawable != null }
        val texts = PlaybackTest.texts(activity.window.decorView)
        // The album's "(Remaster 2011)" is dropped when artist and album are joined.
        assertTrue(texts.toString(), texts.containsAll(listOf("Песня", "Исполнитель - Альбом", "1999")))

        // The browser's pick of a disc track brings chapters: the title follows them.
        activity.view("Открыть файловый обзор").performClick()
        // Chapters start at 2000 and 4000 ms, giving three titles for 0–2 s, 2–4 s and 4 s on;
        // play_on_open false keeps it paused at the start.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            FileBrowserActivity.selection(activity, Uri.fromFile(file), file.name).putExtra("chapters", longArrayOf(2000, 4000))
                .putExtra("titles", arrayOf("Один", "Два", "Три")).putExtra("play_on_open", false))
        val title = { PlaybackTest.texts(activity.window.decorView) }
        waitFor { activity.controller!!.playbackState == Player.STATE_READY && "Один" in title() }
        activity.view("Следующий трек или глава").performClick()
        waitFor { activity.controller!!.currentPosition == 2000L && "Два" in title() }
        activity.view("Воспроизвести").performClick()
        waitFor { "Три" in title() }
        assertTrue(activity.controller!!.currentPosition >= 4000)
        // Previous from just past 4000 ms brings back the second title.
        activity.view("Предыдущий трек или глава").performClick()
        waitFor { "Два" in title() }
    }

    private fun bind() { service = Host.bindPlaybackService(app) }

    /**
     * Binds first, then launches MainActivity with the file's path as the "path" extra and runs it
     * through setup().
     */
    private fun open(file: File): MainActivity {
        bind()
        return Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
    }

    /**
     * Moves the main looper on in 50 ms steps; anything under 50 is dropped, so 2_100 gives 42
     * steps.
     */
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * A down and an up, so the activity sees a whole back press.
     */
    private fun back(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    // ScreenDimmer's shade: the one plain view kept from accessibility.
    private val Activity.shade get() = views(window.decorView).single { it.javaClass == View::class.java && it.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO }

    /**
     * A down at window point (10, 10); returns whether any view consumed it.
     */
    private fun touchDown(activity: Activity) = activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0))

    private val MainActivity.playing get() = controller?.currentMediaItem?.localConfiguration?.uri

    /**
     * single throws unless exactly one view has the description.
     */
    private fun Activity.view(description: String) = views(window.decorView).single { it.contentDescription == description }

    /**
     * Pre-order list of the view and all its descendants, groups included, unlike
     * PlaybackTest.texts, which keeps only TextViews.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** A Matroska file with two 16-bit stereo PCM audio tracks, "rus" and "eng", of a tone. */
    private fun mkv(file: File, ms: Int): File {
        fun bytes(value: Long) = ByteBuffer.allocate(8).putLong(value).array()
        // bytes() gives 8 big-endian bytes; el drops the ID's leading zero bytes, since each ID
        // carries its own length: 4 bytes for 0x1A45DFA3, 1 for 0xAE.
        fun el(id: Long, vararg body: ByteArray): ByteArray {
            val data = body.fold(ByteArray(0), ByteArray::plus)
            // The size as an 8-byte EBML number: a 0x01 marker and seven bytes.
            return bytes(id).dropWhile { it == 0.toByte() }.toByteArray() + byteArrayOf(1) + bytes(data.size.toLong()).copyOfRange(1, 8) + data
        }
        fun uint(id: Long, value: Long) = el(id, bytes(value))
        fun float(id: Long, value: Double) = el(id, ByteBuffer.allocate(8).putDouble(value).array())
        // A track entry for 16-bit stereo PCM at 44.1 kHz, holding its number, the codec string
        // and the given language.
        fun track(number: Long, language: String) = el(0xAE, uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2),
            el(0x86, "A_PCM/INT/LIT".toByteArray()), el(0x22B59C, language.toByteArray()),
            el(0xE1, float(0xB5, 44_100.0), uint(0x9F, 2), uint(0x6264, 16)))
        // 4410 frames are 100 ms at 44.1 kHz, 17640 bytes; the same buffer is reused for every
        // block.
        val pcm = ByteBuffer.allocate(4410 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        repeat(4410) { val s = (3000 * Math.sin(it * 0.06)).toInt().toShort(); pcm.putShort(s).putShort(s) }
        // One block of 100 ms per track and step, the timecode in milliseconds.
        val blocks = (0 until ms / 100).flatMap { step -> listOf(1, 2).map { number ->
            el(0xA3, byteArrayOf((0x80 or number).toByte(), (step * 100 shr 8).toByte(), (step * 100).toByte(), 0x80.toByte()), pcm.array())
        } }
        // The header element, then one enclosing element that nests the length in ms as a double,
        // both track entries, and a group starting at 0 that holds every block.
        file.writeBytes(el(0x1A45DFA3, el(0x4282, "matroska".toByteArray()), uint(0x4287, 4), uint(0x4285, 2)) +
            el(0x18538067, el(0x1549A966, uint(0x2AD7B1, 1_000_000), float(0x4489, ms.toDouble())),
                el(0x1654AE6B, track(1, "rus"), track(2, "eng")), el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray())))
        return file
    }

    /** A touch through the activity at a fraction of the view's track. */
    private fun touch(activity: Activity, view: View, action: Int, fraction: Float) {
        val at = IntArray(2).also(view::getLocationInWindow)
        // x lies the fraction along the width between the paddings; width 200 with 16 padding each
        // side at .75 gives left + 16 + 168 × .75 = left + 142, and y is the vertical middle.
        val x = at[0] + view.paddingLeft + (view.width - view.paddingLeft - view.paddingRight) * fraction
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, at[1] + view.height / 2f, 0))
    }
}

/**
 * Host stand-in (test tree only): Robolectric's AudioTrack takes any amount of audio at once and
 * counts it as played, so ExoPlayer plays a file out before it reports READY. This one plays on
 * the looper's clock as a device does: the head moves with the clock while the track plays, and a
 * write takes no more than half a second of audio beyond the head.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    /**
     * The real AudioTrack, read for its channel count, encoding, sample rate and play state.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Frames accepted since the last flush.
     */
    private var written = 0L
    private var playedMs = 0L
    /**
     * Uptime of the last head update; -1 until the first, so the first call adds nothing.
     */
    private var clock = -1L

    /**
     * Bytes per frame: 4 per channel for float PCM, otherwise 2; stereo 16-bit gives 4.
     */
    private fun frameBytes() = track.channelCount * if (track.audioFormat == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2

    /**
     * Adds the uptime since the last call only while playing, capped at the audio written: at
     * 44100 Hz with 44100 frames written the cap is 1000 ms, and after 300 ms of play it returns
     * 13230 frames. The clock moves even while paused, so paused time is never counted later.
     */
    private fun played(): Long {
        val now = SystemClock.uptimeMillis()
        if (clock >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            playedMs = minOf(playedMs + now - clock, written * 1000 / track.sampleRate)
        }
        clock = now
        return playedMs * track.sampleRate / 1000
    }

    /**
     * The queue may hold half a second of frames minus those written but unplayed: at 44100 Hz
     * with 22050 queued a write gets 0, and 100 ms later 4410 frames, 17640 bytes in stereo
     * 16-bit.
     */
    private fun room(size: Int): Int {
        val frames = minOf(size.toLong() / frameBytes(), track.sampleRate / 2 - (written - played())).coerceAtLeast(0)
        written += frames
        return (frames * frameBytes()).toInt()
    }

    /**
     * Only the granted bytes reach Robolectric's track; with none, 0 is returned so the writer
     * sees nothing accepted.
     */
    @Implementation override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) =
        room(size).let { if (it > 0) super.native_write_byte(data, offset, it, format, blocking) else 0 }

    @Implementation override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) =
        room(size).let { if (it > 0) super.native_write_native_bytes(data, position, it, format, blocking) else 0 }

    /**
     * The head reports what the clock says has played, not what was written.
     */
    @Implementation override fun getPlaybackHeadPosition() = played().toInt()

    /**
     * A flush empties the queue and sets the head back to 0.
     */
    @Implementation override fun flush() {
        super.flush()
        written = 0
        playedMs = 0
    }
}
