package com.galnorix.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiscogsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private var service: PlaybackService? = null
    private val server = StandIn("stubs/discogs/DiscogsServer.java", "src/test/resources/discogs/catalogue.json")

    @Before
    fun pointAtStandIn() {
        app.getSharedPreferences("galnorix", Context.MODE_PRIVATE).edit().putString("discogs_api", server.address).commit()
    }

    @After
    fun stop() {
        // The session's id stays taken until it is released, and the next test's service needs it.
        service?.onDestroy()
        server.close()
    }

    // "Artist - Title.wav" without tags in a folder named after the album: the release by the
    // folder gives the artist line, the year and the cover, the file name the track title.
    @Test
    fun untaggedFileGetsArtistYearAndCover() {
        val file = PlaybackTest.wav(File(folder.newFolder("Quiet Harbour Lights"), "Mirela Vantos - Lantern Tide.wav"), 300)
        service = Host.bindPlaybackService(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("path", file.path)).setup().get()
        val screen = activity.window.decorView
        PlaybackTest.waitFor { "1998" in PlaybackTest.texts(screen) }
        val texts = PlaybackTest.texts(screen)
        assertTrue(texts.toString(), "Mirela Vantos, Odd Salt Quartet - Quiet Harbour Lights" in texts)
        assertTrue(texts.toString(), "Lantern Tide" in texts)
        // The catalogue lists a missing back image first: the primary one is the cover.
        assertTrue(views(screen).any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.width == 16 })
    }

    @Test
    fun switchedOffInSettingsAsksNothing() {
        val dialog = SettingsDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), false, {}, {}, { false })
        views(dialog.window!!.decorView).filterIsInstance<Switch>().single { it.text == "Использовать Discogs" }.performClick()
        assertNull(Discogs.lookup(app, "Glass Orchard", "Tomasz Brenn - Pale Rail.wav"))
        assertEquals(emptyList<String>(), server.requests())
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
