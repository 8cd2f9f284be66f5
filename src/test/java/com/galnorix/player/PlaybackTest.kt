package com.galnorix.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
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
        PlaybackStatus.player!!.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                seen += "${player.playbackState} ${player.isPlaying} ${player.currentPosition} ${player.duration}"
            }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
        waitFor { activity.controller?.playbackState == Player.STATE_ENDED }
        assertTrue(seen.toString(), seen.any { it.startsWith("${Player.STATE_READY} true ") && it.endsWith(" 1000") })
        assertEquals(1000L, activity.controller!!.duration)
        assertTrue(activity.controller!!.currentPosition >= 990)
        // The footer shows the chain: the file, then what ExoPlayer decoded.
        assertEquals("WAV stereo 44.1 kHz -> PCM 44.1 kHz stereo", PlaybackStatus.chain)
        assertTrue(texts(activity.window.decorView).any { it.contains("WAV stereo 44.1 kHz  ›  PCM") })
    }

    @Test
    fun normalizationAppliesTheMeasuredGainAndTheFooterShowsIt() {
        val file = wav(folder.newFile("loud.wav"), 1000)
        app.getSharedPreferences("galnorix", 0).edit().putBoolean("normalization_enabled", true).commit()
        // A measurement stored earlier for this very file: -6 dB. Its size is read as Normalization
        // reads it (the host's descriptors may not know theirs).
        val size = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            runCatching { ParcelFileDescriptor.fromFd(pfd.fd).use { it.statSize } }.getOrDefault(-1L)
        }
        IndexDb.database(app).execSQL(
            "INSERT INTO loudness (id, source, size, modified, result, updated) VALUES (?, ?, ?, ?, ?, 0)",
            arrayOf<Any>("${Uri.fromFile(file)}|0|0|${Long.MAX_VALUE}|source|4", Uri.fromFile(file).toString(),
                size, file.lastModified(), "status=estimate\nloudness=-8.0\ngain_db=-6.0"))
        var peak = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) peak = maxOf(peak, Math.abs(samples.get().toInt()))
        }
        Host.bindPlaybackService(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
        waitFor { activity.controller?.playbackState == Player.STATE_ENDED }
        // The tone peaks at 3000; -6 dB halves it.
        assertEquals(1503.0, peak.toDouble(), 2.0)
        assertTrue(texts(activity.window.decorView).contains("Нормализация: -6.0 dB"))
    }

    companion object {
        fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(2)
            }
        }

        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** A 16-bit stereo 44.1 kHz WAV of a quiet tone. */
        fun wav(file: File, ms: Int): File {
            val frames = 44_100 * ms / 1000
            val data = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(2).putInt(44_100).putInt(44_100 * 4).putShort(4).putShort(16)
                .put("data".toByteArray()).putInt(frames * 4)
            repeat(frames) { val s = (3000 * Math.sin(it * 0.06)).toInt().toShort(); data.putShort(s).putShort(s) }
            file.writeBytes(data.array())
            return file
        }
    }
}
