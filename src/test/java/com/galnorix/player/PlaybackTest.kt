/*
 * Runs whole playback paths: a WAV opened by path through MainActivity plays via PlaybackService
 * to its end, and with normalization on, the samples reaching AudioTrack are scaled by the gain
 * the footer reports, while the browser later lists each file's stored measurement. The companion
 * holds helpers shared with PlayerScreenTest: waitFor pumps the main looper until a condition
 * holds, texts gathers every TextView string, and wav writes a 44.1 kHz stereo sine tone.
 */
package com.galnorix.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.pow
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun wavOpenedByPathPlaysThroughTheSessionToItsEnd() {
        val file = wav(folder.newFile("tone.wav"), 1000)
        Host.bindPlaybackService(app)
        // The shadow AudioTrack takes audio as fast as it comes, so the states are recorded as they pass.
        val seen = mutableListOf<String>()
        // Attached to the service's player before the activity opens, so no event of the open is
        // missed.
        PlaybackStatus.player!!.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                seen += "${player.playbackState} ${player.isPlaying} ${player.currentPosition} ${player.duration}"
            }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
        waitFor { activity.controller?.playbackState == Player.STATE_ENDED }
        // Needs an event at READY while playing with duration 1000, which is 44100 frames at 44.1
        // kHz.
        assertTrue(seen.toString(), seen.any { it.startsWith("${Player.STATE_READY} true ") && it.endsWith(" 1000") })
        assertEquals(1000L, activity.controller!!.duration)
        assertTrue(activity.controller!!.currentPosition >= 990)
        // The footer shows the chain: the file, then what ExoPlayer decoded.
        assertEquals("WAV stereo 44.1 kHz -> PCM 44.1 kHz stereo", PlaybackStatus.chain)
        // On screen the chain is joined by a spaced › instead of the -> in PlaybackStatus.chain.
        assertTrue(texts(activity.window.decorView).any { it.contains("WAV stereo 44.1 kHz  ›  PCM") })
    }

    @Test
    @Config(shadows = [HostStorage::class])
    fun normalizationAppliesTheMeasuredGainAndTheFooterShowsIt() {
        val music = folder.newFolder("music")
        // commit() writes synchronously, so the flag is stored before any file opens.
        app.getSharedPreferences("galnorix", 0).edit().putBoolean("normalization_enabled", true).commit()
        var peak = 0
        // Each buffer handed to an AudioTrack is read as little-endian 16-bit samples and the
        // largest magnitude is kept.
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) peak = maxOf(peak, Math.abs(samples.get().toInt()))
        }
        // Two tones 6 dB apart, each measured from its own samples as it opens (the quiet one last,
        // so that no sibling follows it).
        val gains = listOf("loud" to 3000, "quiet" to 1500).map { (name, amplitude) ->
            val file = wav(File(music, "$name.wav"), 1000, amplitude)
            // Reset per file so each peak covers only that file's playback.
            peak = 0
            Host.bindPlaybackService(app)
            val activity = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
            waitFor { activity.controller?.playbackState == Player.STATE_ENDED }
            val gainDb = texts(activity.window.decorView).single { it.startsWith("Нормализация: ") }
                .removePrefix("Нормализация: ").removeSuffix(" dB").toDouble()
            // The samples that reach the AudioTrack are the tone's, scaled by the footer's gain.
            assertEquals(1.0, peak / (amplitude * 10.0.pow(gainDb / 20)), 0.01)
            gainDb
        }
        // Half the amplitude is 20·log10(2) ≈ 6.02 dB quieter, so the quiet file needs about 6 dB
        // more gain.
        assertEquals(6.0, gains[1] - gains[0], 0.1)
        // The next visit to the folder shows each file's stored measurement.
        HostStorage.volume(app, music, "Музыка")
        val browser = Robolectric.buildActivity(FileBrowserActivity::class.java).setup().get()
        waitFor { browser.shown.isNotEmpty() }
        // The file list is the only ListView among the focusable views.
        val list = browser.window.decorView.getFocusables(View.FOCUS_FORWARD).filterIsInstance<ListView>().single()
        shadowOf(list).performItemClick(browser.shown.indexOfFirst { it.title == "Музыка" })
        // Both rows land on one level: -21.5 + 3.5 = -27.5 + 9.5 = -18 LUFS; startsWith allows
        // more text after them.
        val rows = listOf("loud.wav\nНорм.: исходник ≈ -21.5 LUFS · +3.5 dB", "quiet.wav\nНорм.: исходник ≈ -27.5 LUFS · +9.5 dB")
        waitFor { rows.all { row -> texts(browser.window.decorView).any { it.startsWith(row) } } }
    }

    companion object {
        /**
         * Polls the condition, each round moving Robolectric's main looper 50 ms on and sleeping 2
         * ms so background threads can run; the deadline is wall-clock time and check throws
         * "timed out" once it passes.
         */
        fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(2)
            }
        }

        /**
         * Depth-first, so strings come in view order; Buttons count too, being TextViews.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** A 16-bit stereo 44.1 kHz WAV of a quiet tone (peaks at amplitude). */
        fun wav(file: File, ms: Int, amplitude: Int = 3000): File {
            // 1000 ms gives 44100 frames and 176400 data bytes at 4 bytes per stereo frame.
            val frames = 44_100 * ms / 1000
            val data = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(2).putInt(44_100).putInt(44_100 * 4).putShort(4).putShort(16)
                .put("data".toByteArray()).putInt(frames * 4)
            // sin(i × 0.06) swings to ±amplitude; left and right get the same sample.
            repeat(frames) { val s = (amplitude * Math.sin(it * 0.06)).toInt().toShort(); data.putShort(s).putShort(s) }
            file.writeBytes(data.array())
            return file
        }
    }
}
