/*
 * Tests how GalnorixPlayer routes each source: an AC-3 bitstream goes to RawPlayer only when the
 * output accepts the encoding, DSD goes to the native decoder, and jocSource and pcmSource choose
 * an engine from probe data. Other tests cover how dataSources reads plain, disc-image and LAN
 * URIs, how a cue album becomes one item, and how a disc programme is switched. Each test first
 * binds a fresh PlaybackService through Host. It then drives either MainActivity's controller or
 * PlaybackStatus.player directly and polls with waitFor. Results are read back from
 * PlaybackStatus, which is shared state the service writes.
 */
package com.galnorix.player

import android.content.Intent
import android.media.AudioFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import com.galnorix.player.PlaybackTest.Companion.texts
import com.galnorix.player.PlaybackTest.Companion.waitFor
import com.galnorix.player.PlaybackTest.Companion.wav
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The service is bound before the activity is built so that MainActivity's controller finds
     * it. The "path" extra hands in the file the way a launch does.
     */
    private fun open(file: File): MainActivity {
        Host.bindPlaybackService(app)
        return Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
    }

    @Test
    fun dolbyBitstreamPlaysThroughRawPlayerToItsEnd() {
        // The output takes AC-3 as a receiver on HDMI would.
        ShadowAudioTrack.addAllowedNonPcmEncoding(AudioFormat.ENCODING_AC3)
        // 32 frames × 768 bytes = 24,576 bytes; at 192 kbit/s (24,000 bytes/s) that is 1,024 ms.
        val activity = open(ac3(folder.newFile("film.ac3"), 32))
        val positions = mutableListOf<Long>()
        waitFor {
            val controller = activity.controller
            if (controller?.isPlaying == true) positions += controller.currentPosition
            controller?.playbackState == Player.STATE_ENDED
        }
        // 32 frames of 768 bytes at 192 kbit/s last 1024 ms; the position ran through them.
        assertEquals(1024L, activity.controller!!.duration)
        assertEquals(1024L, activity.controller!!.currentPosition)
        // Positions are collected only while playing. A value strictly inside the item shows the
        // position advanced during playback rather than jumping from 0 to the end.
        assertTrue(positions.toString(), positions.any { it in 1..1000 })
        // The chain is passed as the message so that a failure prints the route actually taken.
        assertTrue(PlaybackStatus.chain, PlaybackStatus.chain.endsWith("-> DD stereo 48 kHz"))
        // Elapsed and total time on the screen.
        assertEquals(2, texts(activity.window.decorView).count { it == "0:01" })
    }

    @Test
    fun anOutputWithoutTheEncodingLeavesItToExoPlayerAndARestartRoutesAgain() {
        // No non-PCM encoding has been allowed yet, so the route to RawPlayer is declined.
        val activity = open(ac3(folder.newFile("film.ac3"), 32))
        // ExoPlayer has no AC-3 decoder here either, so the item ends unplayed.
        waitFor { activity.controller?.playbackState == Player.STATE_ENDED }
        // With no engine in between, the chain holds only the source's own description, with no
        // "->" step.
        assertEquals("AC3 stereo 48 kHz", PlaybackStatus.chain)
        // The output setting changed: MainActivity restarts the item, which is routed anew.
        ShadowAudioTrack.addAllowedNonPcmEncoding(AudioFormat.ENCODING_AC3)
        // The full restart sequence makes the item prepare again, and routing runs anew with the
        // AC-3 encoding now allowed.
        activity.controller!!.run { stop(); seekTo(0); prepare(); playWhenReady = true }
        waitFor { activity.controller?.playbackState == Player.STATE_READY }
        assertTrue(PlaybackStatus.chain, PlaybackStatus.chain.endsWith("-> DD stereo 48 kHz"))
    }

    @Test
    fun dsdGoesToTheNativeDecoderAndItsErrorShowsAndDownPressesFindNoObjects() {
        val activity = open(dsf(folder.newFile("album.dsf")))
        waitFor { activity.controller?.playerError != null }
        assertEquals("galnoRix: no native decoder", activity.controller!!.playerError!!.message)
        // Advancing the main looper by a second lets the posted screen update show the error text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts(activity.window.decorView).contains("Ошибка воспроизведения: galnoRix: no native decoder"))
        // Three down presses are sent after the error; the latest toast must say that no objects
        // exist in this format.
        repeat(3) { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)) }
        assertEquals("Нет объектов в этом формате", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun jocPlayerTakesTheSourcesItKnows() {
        // The helper builds a 48 kHz Info that is stereo with no flags unless a test sets them;
        // only codec, container, channels and the flags vary.
        fun info(codec: String, container: String, channels: Int = 2, atmos: Boolean = false, dtsx: Boolean = false,
                 auro: Boolean = false, mqa: Boolean = false) =
            AudioTrackProbe.Info(codec, container, channels, 48_000, atmos, dtsx, auro, false, "", mqa = mqa)
        assertEquals("dolby", GalnorixPlayer.jocSource(info("eac3", "mp4", 6, atmos = true)))
        // The same Atmos E-AC-3 that JocPlayer takes from mp4 is refused when the container is
        // raw.
        assertEquals(null, GalnorixPlayer.jocSource(info("eac3", "raw", 6, atmos = true)))
        assertEquals("dtsx", GalnorixPlayer.jocSource(info("dts", "mkv", 8, dtsx = true)))
        // DTS with Auro is taken even from a raw container, unlike the E-AC-3 case above.
        assertEquals("dts_auro", GalnorixPlayer.jocSource(info("dts", "raw", 6, auro = true)))
        assertEquals("auro_wav", GalnorixPlayer.jocSource(info("pcm", "wav", 6, auro = true)))
        assertEquals("auro", GalnorixPlayer.jocSource(info("flac", "flac", 6, auro = true)))
        assertEquals("mqa", GalnorixPlayer.jocSource(info("flac", "flac", mqa = true)))
        assertEquals(null, GalnorixPlayer.jocSource(info("flac", "flac")))
        // What JocPlayer does not take, or its output refuses, goes to a native PCM decoder, else to ExoPlayer.
        assertEquals("wavpack", GalnorixPlayer.pcmSource("wv", info("unknown", "unknown", 0)))
        assertEquals("mlp", GalnorixPlayer.pcmSource("aob", info("unknown", "unknown", 0)))
        assertEquals("dts", GalnorixPlayer.pcmSource("mkv", info("dts", "mkv", 6)))
        // Raw DTS:X gets no PCM decoder, so it is left to ExoPlayer.
        assertEquals(null, GalnorixPlayer.pcmSource("dts", info("dts", "raw", 8, dtsx = true)))
        assertEquals("alac", GalnorixPlayer.pcmSource("m4a", info("alac", "mp4")))
        assertEquals("mqa_alac", GalnorixPlayer.pcmSource("m4a", info("alac", "mp4", mqa = true)))
        assertEquals("mqa", GalnorixPlayer.pcmSource("flac", info("flac", "flac", mqa = true)))
        // An Atmos mp4, which jocSource takes, gets no PCM decoder.
        assertEquals(null, GalnorixPlayer.pcmSource("mp4", info("eac3", "mp4", 6, atmos = true)))
    }

    @Test
    fun urisReachTheirDataSources() {
        // A fresh factory is built per URI; the source is drained in 1,000-byte reads until read
        // returns a negative end marker.
        fun read(uri: Uri, descriptor: ParcelFileDescriptor? = null): ByteArray {
            val source = GalnorixPlayer.dataSources(app, uri, descriptor).createDataSource()
            source.open(DataSpec(uri))
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(1000)
            while (true) { val n = source.read(buffer, 0, buffer.size); if (n < 0) break; out.write(buffer, 0, n) }
            source.close()
            return out.toByteArray()
        }
        val file = wav(folder.newFile("a.wav"), 10)
        assertArrayEquals(file.readBytes(), read(Uri.fromFile(file)))
        // A .m2ts member of an image, stored as two extents in reverse order: its 192-byte packets
        // lose their 4-byte prefixes on top of the image reader.
        val packets = (0 until 2).map { p -> ByteArray(192) { i -> if (i < 4) 9 else if (i == 4) 0x47 else p.toByte() } }
        val image = folder.newFile("disc.iso").apply { writeBytes(ByteArray(100) + packets[1] + packets[0]) }
        // Extents are listed as (292, 192) then (100, 192), so the member reads packet 0 then
        // packet 1. That gives 2 × 188 bytes once the prefixes are dropped.
        val member = IsoFiles.uri(image, IsoFile("BDMV/STREAM/00001.M2TS", listOf(IsoExtent(292, 192), IsoExtent(100, 192))))
        assertArrayEquals(packets[0].copyOfRange(4, 192) + packets[1].copyOfRange(4, 192), read(member))
        // A LAN file that the route holds open is read through that descriptor, not fetched again.
        val lan = RemoteFiles.uri(LanShare("127.0.0.1", "none", "", true), "a.wav", file.length())
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use {
            assertArrayEquals(file.readBytes(), read(lan, it))
        }
    }

    @Test
    fun aCueAlbumPlaysItsPartsAsOneTimeline() {
        val music = folder.newFolder("album")
        wav(File(music, "a.wav"), 500)
        wav(File(music, "b.wav"), 700)
        val cue = File(music, "album.cue").apply {
            // Cue frames run at 75 per second, so INDEX 00:00:15 starts b.wav at 15 / 75 s = 200
            // ms.
            writeText("FILE \"a.wav\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n" +
                "FILE \"b.wav\" WAVE\n  TRACK 02 AUDIO\n    INDEX 01 00:00:15\n")
        }
        Host.bindPlaybackService(app)
        // The player is driven directly through PlaybackStatus, without an activity or controller.
        val player = PlaybackStatus.player!!
        player.setMediaItem(MediaItem.fromUri(CueSheet.album(app, Uri.fromFile(cue), "Альбом")))
        player.prepare()
        player.play()
        waitFor { player.playbackState == Player.STATE_ENDED }
        // a.wav whole, then b.wav from 200 ms (frame 15): one item of 1000 ms.
        assertEquals(1, player.mediaItemCount)
        // 500 ms of a.wav + (700 − 200) ms of b.wav = 1,000 ms.
        assertEquals(1000L, player.duration)
    }

    @Test
    fun choosingADiscProgrammeRestartsWithIt() {
        val stereo = wav(folder.newFile("s.wav"), 500).readBytes()
        val multi = wav(folder.newFile("m.wav"), 800).readBytes()
        // Programme A covers the first file's bytes of the image; B starts right after them at
        // stereo.size.
        val image = folder.newFile("disc.iso").apply { writeBytes(stereo + multi) }
        val album = DiscAlbum.Album("Диск", listOf(
            DiscAlbum.Program(IsoFile("A.wav", listOf(IsoExtent(0, stereo.size.toLong()))), LongArray(0), listOf("A"), "Stereo · 2.0"),
            DiscAlbum.Program(IsoFile("B.wav", listOf(IsoExtent(stereo.size.toLong(), multi.size.toLong()))), LongArray(0), listOf("B"), "Multichannel · 5.1"),
        ))
        Host.bindPlaybackService(app)
        val player = PlaybackStatus.player!!
        player.setMediaItem(MediaItem.fromUri(album.uri(Uri.fromFile(image))))
        player.prepare()
        waitFor { player.playbackState == Player.STATE_READY }
        // Labels follow programme order. The first programme plays by default, so the duration is
        // that of the 500 ms file.
        assertEquals(listOf("Stereo · 2.0", "Multichannel · 5.1"), PlaybackStatus.audioLabels)
        assertEquals(500L, player.duration)
        player.selectAudioTrack(1)
        // Both conditions are needed, because READY alone could still describe programme A before
        // the restart.
        waitFor { player.playbackState == Player.STATE_READY && player.duration == 800L }
        assertEquals(1, PlaybackStatus.audioTrack)
    }

    /** Silent AC-3 sync frames: 48 kHz, 192 kbit/s (768 bytes, 32 ms each), stereo. */
    private fun ac3(file: File, frames: Int): File {
        val frame = ByteArray(768).also {
            it[0] = 0x0B; it[1] = 0x77; it[4] = 0x14; it[5] = 0x40; it[6] = 0x40
        }
        // Frames are appended one at a time; 32 frames make the 24,576 bytes counted above.
        file.writeBytes(ByteArray(0).let { var all = it; repeat(frames) { all += frame }; all })
        return file
    }

    /** A DSF file of 0.1 s of DSD64 stereo silence. */
    private fun dsf(file: File): File {
        // 0.1 s at the 2,822,400 Hz DSD64 rate is 282,240 one-bit samples per channel.
        val samples = 282_240L
        // 282,240 bits is 35,280 bytes per channel, which needs 9 blocks of 4,096 bytes, times 2
        // channels.
        val data = 2 * 9 * 4096
        // The 92-byte header is the 28-byte DSD chunk, the 52-byte fmt chunk and the 12-byte data
        // chunk header; the data chunk size adds those 12 bytes.
        val size = 92L + data
        val header = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN)
            .put("DSD ".toByteArray()).putLong(28).putLong(size).putLong(0)
            .put("fmt ".toByteArray()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2)
            .putInt(2_822_400).putInt(1).putLong(samples).putInt(4096).putInt(0)
            .put("data".toByteArray()).putLong(12L + data)
        file.writeBytes(header.array() + ByteArray(data) { 0x69 })
        return file
    }
}
