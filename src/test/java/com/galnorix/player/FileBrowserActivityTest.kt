/*
 * Drives FileBrowserActivity under Robolectric over temp folders that HostStorage exposes as
 * storage volumes. The tests click rows of its list and read the Intent it finishes with. Several
 * pass that Intent back to a MainActivity, as the result of the activity it started for a result
 * on setup, to check playback on a PlaybackService bound by Host. The browser's shown rows,
 * probing set and tags map fill in only as posted work runs, so the private waitFor pumps the main
 * looper between checks. result() waits for the browser to finish and requires RESULT_OK.
 */
package com.galnorix.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.io.File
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
import org.robolectric.annotation.Config

/**
 * HostStorage must be registered here. Without it StorageManager lists none of the volumes added
 * through HostStorage.volume, and the ISO member read through contentResolver has no proxy
 * descriptor to come from.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostStorage::class])
class FileBrowserActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun listsVolumesAndAFolderFoldersFirstAndPicksAWavWithItsSiblings() {
        val music = folder.newFolder("music")
        File(music, "sub").mkdir()
        listOf("b.wav", "A.wav").forEach { wav(File(music, it), 500) }
        // Three non-wav files test the filter. notes.txt must be dropped as not media, and
        // .hidden.wav as hidden despite its extension. disc.iso must stay listed.
        listOf("notes.txt", ".hidden.wav", "disc.iso").forEach { File(music, it).writeText("x") }
        // The two cards are added uppercase Б first. In plain char order Б (U+0411) also sorts
        // before а (U+0430), so "а-карта" coming first proves the order ignores case.
        HostStorage.volume(app, folder.newFolder("card2"), "Б-карта", primary = false)
        HostStorage.volume(app, folder.newFolder("card1"), "а-карта", primary = false)
        // Registered last and as primary (the default), this volume must still head the list.
        HostStorage.volume(app, music, "Внутренняя")
        val browser = Robolectric.buildActivity(FileBrowserActivity::class.java).setup().get()
        // The primary volume first, the others by description ignoring case, then the LAN entry.
        browser.waitFor { browser.shown.isNotEmpty() }
        assertEquals(listOf("Внутренняя", "а-карта", "Б-карта", "Добавить сетевую папку…"), browser.shown.map { it.title })
        browser.click("Внутренняя")
        // Folders first, then titles ignoring case; only media files, no hidden ones.
        browser.waitFor { browser.shown.size == 4 && browser.probing.isEmpty() && browser.tags.size == 2 }
        assertEquals(listOf("sub", "A.wav", "b.wav", "disc.iso"), browser.shown.map { it.title })
        // Probed tags are stored in the tag index for the next visit.
        assertTrue(TagIndex.load(app, music.path).getValue("b.wav").tags.labels.any { it.first == "PCM" })
        browser.click("b.wav")
        val result = browser.result()
        assertEquals(Uri.fromFile(File(music, "b.wav")), result.data)
        assertEquals("b.wav", result.getStringExtra("name"))
        // The siblings are only the playable files in list order, A.wav before b.wav. The sub and
        // disc.iso rows are left out although they are shown.
        assertEquals(listOf("A.wav", "b.wav").map { Uri.fromFile(File(music, it)).toString() }, result.getStringArrayListExtra("files"))
        assertEquals(listOf("A.wav", "b.wav"), result.getStringArrayListExtra("file_names"))
        assertTrue(result.getBooleanExtra("play_on_open", false))
    }

    @Test
    fun aWavPickedInTheBrowserPlaysInMainActivityAndStepsThroughItsSiblings() {
        val music = folder.newFolder("music")
        listOf("a.wav", "b.wav").forEach { wav(File(music, it), 2000) }
        HostStorage.volume(app, music, "Музыка")
        // The service is bound before MainActivity is built, so its controller has a session to
        // connect to.
        Host.bindPlaybackService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity opens the browser for a result on setup. The test builds the browser from
        // that very intent so receiveResult can answer it below.
        val started = shadowOf(main).nextStartedActivityForResult
        val browser = Robolectric.buildActivity(FileBrowserActivity::class.java, started.intent).setup().get()
        browser.waitFor { browser.shown.isNotEmpty() }
        browser.click("Музыка")
        browser.waitFor { browser.shown.size == 2 }
        browser.click("a.wav")
        // The files the controller has played, in order.
        val played = ArrayList<String?>()
        PlaybackTest.waitFor { main.controller != null }
        // The listener is added only once the controller exists, and before the pick is delivered,
        // so the first item's events are caught.
        main.controller!!.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                val name = player.currentMediaItem?.localConfiguration?.uri?.lastPathSegment
                // onEvents fires many times per item. Only a change of file is recorded, so the
                // list reads as the order of items played.
                if (name != null && name != played.lastOrNull()) played += name
            }
        })
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, browser.result())
        // a.wav plays to its end, the next sibling follows; previous from there goes back.
        PlaybackTest.waitFor { played == listOf("a.wav", "b.wav") && main.controller!!.playbackState == Player.STATE_ENDED }
        main.button("Предыдущий трек или глава").performClick()
        // take(3) ignores any items that may follow once previous has been pressed.
        PlaybackTest.waitFor { played.take(3) == listOf("a.wav", "b.wav", "a.wav") }
    }

    private fun Activity.button(description: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    @Test
    fun anIsoOpensToItsMembersAndOnePlaysFromTheImage() {
        val content = folder.newFolder("content")
        wav(File(content, "TRACK01.WAV"), 300)
        // A folder whose name is one character is listed too.
        wav(File(File(content, "A").apply { mkdir() }, "TRACK02.WAV"), 300)
        val music = folder.newFolder("music")
        // The image is built from the content folder by the host's genisoimage, with stderr merged
        // into stdout.
        val made = ProcessBuilder("genisoimage", "-quiet", "-iso-level", "3", "-o", File(music, "disc.iso").path, content.path)
            .redirectErrorStream(true).start()
        // The output is read before waitFor, since assertEquals evaluates its message first. A
        // failing tool therefore cannot stall on a full pipe, and its text becomes the failure
        // message.
        assertEquals(made.inputStream.bufferedReader().readText(), 0, made.waitFor())
        val browser = open(music)
        browser.click("disc.iso")
        browser.waitFor { browser.shown.any { it is FileBrowserActivity.Entry.Disc } }
        // Members are listed by their path inside the image, so the file in folder A shows as
        // "A/TRACK02.WAV".
        assertEquals(listOf("TRACK01.WAV", "A/TRACK02.WAV"), browser.shown.map { it.title })
        browser.click("TRACK01.WAV")
        val result = browser.result()
        assertEquals(IsoFiles.AUTHORITY, result.data!!.authority)
        assertEquals("TRACK01.WAV", result.getStringExtra("name"))
        // Reads the member back through the provider behind the result URI and compares it byte
        // for byte with the file the image was built from.
        val served = app.contentResolver.openInputStream(result.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(content, "TRACK01.WAV").readBytes(), served)
        // A duration of 300 ms shows the controller played the member from the image.
        assertEquals(300L, playToTheEnd(result).controller!!.duration)
    }

    @Test
    fun aCueAlbumPlaysWithItsChapterTitles() {
        val music = folder.newFolder("music")
        wav(File(music, "a.wav"), 3000)
        // Tab-separated fields parse like spaced ones.
        File(music, "a.cue").writeText("PERFORMER \"Группа\"\nTITLE \"Альбом\"\nFILE \"a.wav\" WAVE\n" +
            "  TRACK 01\tAUDIO\n    TITLE \"Один\"\n    INDEX 01\t00:00:00\n" +
            "  TRACK 02 AUDIO\n    TITLE \"Два\"\n    INDEX 01 00:01:00\n")
        val browser = open(music)
        browser.waitFor { browser.shown.any { it is FileBrowserActivity.Entry.Album } }
        // The sheet shows as one album row titled "performer — title", while a.cue itself is not
        // listed.
        assertEquals(listOf("a.wav", "Группа — Альбом"), browser.shown.map { it.title })
        browser.click("Группа — Альбом")
        val result = browser.result()
        assertEquals(1, result.data!!.getQueryParameters("cue_part").size)
        // INDEX 00:01:00 is minutes:seconds:frames, so track 2 starts at 1 s, which is 1000 ms.
        // The chapter array holds only that boundary, without the first track's 0.
        assertArrayEquals(longArrayOf(1000), result.getLongArrayExtra("chapters"))
        assertArrayEquals(arrayOf("Один", "Два"), result.getStringArrayExtra("titles"))
        assertEquals("Группа — Альбом", result.getStringExtra("album"))
        // The title follows the position: the second chapter's at the end.
        assertTrue(PlaybackTest.texts(playToTheEnd(result).window.decorView).contains("Два"))
    }

    @Test
    fun aWavPackPickedInTheBrowserGoesToTheNativeDecoderAndItsErrorShows() {
        val music = folder.newFolder("music")
        // Only the four-byte WavPack signature followed by zeros, with no audio after it.
        File(music, "a.wv").writeBytes("wvpk".toByteArray() + ByteArray(60))
        val browser = open(music)
        browser.click("a.wv")
        Host.bindPlaybackService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, browser.result())
        PlaybackTest.waitFor { main.controller?.playerError != null }
        // The stand-in's wavpackStart answers its error text; ExoPlayer would have said "Source error".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(PlaybackTest.texts(main.window.decorView).contains("Ошибка воспроизведения: galnoRix: no native decoder"))
    }

    /**
     * Binds the service, builds MainActivity, answers its browser request with the result, and
     * waits for STATE_ENDED. The activity is returned so callers can read its screen or
     * controller.
     */
    private fun playToTheEnd(result: Intent): MainActivity {
        Host.bindPlaybackService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        PlaybackTest.waitFor { main.controller?.playbackState == Player.STATE_ENDED }
        return main
    }

    @Test
    fun aCueWhoseAlbumCannotBeBuiltPlaysItsTracksAsCueItems() {
        val music = folder.newFolder("music")
        // The second track starts past the file's end, so no album is built from the sheet.
        wav(File(music, "a.wav"), 1000)
        // INDEX 00:02:00 is 2 s, past the end of the 1000 ms file.
        File(music, "a.cue").writeText("FILE \"a.wav\" WAVE\nTRACK 01 AUDIO\nTITLE \"Один\"\nINDEX 01 00:00:00\n" +
            "TRACK 02 AUDIO\nTITLE \"Два\"\nINDEX 01 00:02:00\n")
        val browser = open(music)
        // Waiting for probing to finish first means the cue row has already been given its items
        // before the click.
        browser.waitFor { browser.probing.isEmpty() && browser.shown.size == 2 }
        browser.click("a.cue")
        val result = browser.result()
        // The pick's data is the wav the sheet names, not the .cue.
        assertEquals(Uri.fromFile(File(music, "a.wav")), result.data)
        val items = result.getParcelableArrayListExtra<Bundle>("cue_items")!!.map(MediaItem::fromBundle)
        assertEquals(listOf("Один", "Два"), items.map { it.mediaMetadata.displayTitle.toString() })
        assertEquals(listOf(0L, 2000L), items.map { it.clippingConfiguration.startPositionMs })
        assertEquals(List(2) { result.data }, items.map { it.localConfiguration?.uri })
        // A cue_index of 0 means the pick starts at the first track.
        assertEquals(0, result.getIntExtra("cue_index", -1))
        // The pick plays its first track in MainActivity.
        Host.bindPlaybackService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        // It plays to its end and goes on to the second track (which lies past the end).
        PlaybackTest.waitFor { main.controller?.currentMediaItemIndex == 1 }
    }

    // A folder named after a catalogue release shows its album line, an "Artist - Title" file its
    // track line; with Discogs switched off neither shows and the stand-in is asked nothing.
    @Test
    fun rowsCarryDiscogsLinesUntilDiscogsIsSwitchedOff() = StandIn("stubs/discogs/DiscogsServer.java", "src/test/resources/discogs/catalogue.json").use { server ->
        app.getSharedPreferences("galnorix", Context.MODE_PRIVATE).edit().putString("discogs_api", server.address).commit()
        val music = folder.newFolder("music")
        val album = File(music, "Glass Orchard").apply { mkdir() }
        val track = File(music, "Tomasz Brenn - Rail.wav").also { wav(it, 300) }
        val browser = open(music)
        browser.waitFor { browser.probing.isEmpty() && browser.tags.size == 2 }
        assertEquals("Tomasz Brenn - Glass Orchard · 2004", browser.tags[album.path].toString())
        assertTrue(browser.tags[track.path].toString(), browser.tags[track.path]!!.endsWith(" · Tomasz Brenn - Glass Orchard · 2004"))
        // The request count is taken before Discogs is switched off, so any further request would
        // show as a larger count.
        val asked = server.requests().size
        Discogs.setEnabled(app, false)
        val again = open(music)
        // Only the track's own probed tag line remains, so a single entry is expected.
        again.waitFor { again.probing.isEmpty() && again.tags.size == 1 }
        assertEquals(null, again.tags[album.path])
        assertTrue(again.tags[track.path].toString(), "Glass Orchard" !in again.tags[track.path].toString())
        assertEquals(asked, server.requests().size)
    }

    @Test
    fun aFilePickedInLanActivityIsHandedOn() {
        val browser = Robolectric.buildActivity(FileBrowserActivity::class.java).setup().get()
        browser.waitFor { browser.shown.isNotEmpty() }
        browser.click("Добавить сетевую папку…")
        val lan = shadowOf(browser).nextStartedActivityForResult
        assertEquals(LanActivity::class.java.name, lan.intent.component?.className)
        val remote = RemoteFiles.uri(LanShare("127.0.0.1:1445", "music"), "a\\b.wav", 10)
        // The browser hands on the data and name it got from LanActivity as its own result.
        shadowOf(browser).receiveResult(lan.intent, Activity.RESULT_OK, Intent().setData(remote).putExtra("name", "b.wav"))
        val result = browser.result()
        assertEquals(remote, result.data)
        assertEquals("b.wav", result.getStringExtra("name"))
    }

    /**
     * Each call registers a further volume named Музыка, and click takes the first matching row.
     */
    private fun open(dir: File): FileBrowserActivity {
        HostStorage.volume(app, dir, "Музыка")
        val browser = Robolectric.buildActivity(FileBrowserActivity::class.java).setup().get()
        browser.waitFor { browser.shown.isNotEmpty() }
        browser.click("Музыка")
        browser.waitFor { browser.shown.isNotEmpty() }
        return browser
    }

    private fun FileBrowserActivity.waitFor(condition: () -> Boolean) {
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, so at least 10 s
        // before failing. Checking after idle lets posted results count.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("browser did not get there: ${shown.map { it.title }}")
    }

    private fun FileBrowserActivity.click(title: String) {
        val position = shown.indexOfFirst { it.title == title }
        assertTrue("$title in ${shown.map { it.title }}", position >= 0)
        // The position is the row's index in shown, which is taken to match the adapter's order.
        shadowOf(window.decorView.listView() ?: throw AssertionError("no list")).performItemClick(position)
        // Idling after the click runs the work the click posts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.listView(): ListView? =
        this as? ListView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).listView() } }

    private fun FileBrowserActivity.result(): Intent {
        // The browser is done once it has called finish; its result is then read from the shadow.
        waitFor { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent
    }

    // 8 kHz mono 16-bit PCM silence.
    private fun wav(file: File, ms: Int) {
        // Bytes of audio equal 8000 samples/s × ms / 1000 × 2 bytes. Multiplying before dividing
        // keeps short files non-empty: for 300 ms, 8000×300/1000×2 = 4800, whereas 300/1000 would
        // first truncate to 0.
        val data = 8000 * ms / 1000 * 2
        // This is the 44-byte RIFF header. The RIFF size is 36 + data, the file length minus 8.
        // Then come a 16-byte fmt chunk with format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes/s
        // (8000 × 2), block align 2 and 16 bits.
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The data is all zero bytes, which in 16-bit PCM is silence.
        file.writeBytes(header.array() + ByteArray(data))
    }
}
