package com.galnorix.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import com.galnorix.player.PlaybackTest.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Runs against the Samba that .ci/run starts with src/test/resources/smb/start-smbd.sh: a guest
// share "music" on 127.0.0.1 holding Album/album.wav (7 s), album.cue (tracks at 0 and 4 s) and
// cover.png.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostStorage::class])
class LanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = "127.0.0.1:" + (System.getProperty("smb.port") ?: System.getenv("SMB_PORT") ?: "4445")

    @Test
    fun addBrowsePickAndPlayAWavWithItsCueAndCover() {
        val lan = Robolectric.buildActivity(LanActivity::class.java).setup().get()
        val fields = views<EditText>(lan)
        fields[0].setText(server)
        fields[1].setText("music")
        button(lan, "Connect").performClick()
        assertEquals("music\\ (1)", status(lan))
        assertEquals(listOf(LanShare(server, "music")), LanShares.load(lan))
        click(lan, "Album/")
        assertEquals("Album (3)", status(lan))
        click(lan, "album.wav")
        val picked = shadowOf(lan).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(lan).resultCode)
        assertEquals(RemoteFiles.uri(LanShare(server, "music"), "Album\\album.wav", 1_234_844), picked.data)
        assertEquals("album.wav", picked.getStringExtra("name"))

        // The player gets the pick as from the browser: RemoteFiles URI -> RemoteProvider.
        Host.bindPlaybackService(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        waitFor { main.controller?.playbackState == Player.STATE_ENDED }
        // The .cue beside it made the two tracks, and both played.
        val player = main.controller!!
        assertEquals(listOf(2, 1), listOf(player.mediaItemCount, player.currentMediaItemIndex))
        assertEquals("Second", player.getMediaItemAt(1).mediaMetadata.displayTitle)
        // cover.png in the album folder is the artwork.
        val artwork = MainActivity::class.java.getDeclaredField("artwork").apply { isAccessible = true }
        waitFor { (artwork.get(main) as ImageView).drawable != null }
    }

    @Test
    fun editToAWrongShareShowsTheErrorThenDelete() {
        LanShares.save(app, listOf(LanShare(server, "music")))
        val edit = Intent(app, LanActivity::class.java)
            .putExtra(LanActivity.EXTRA_SERVER, server).putExtra(LanActivity.EXTRA_SHARE, "music")
        val activity = Robolectric.buildActivity(LanActivity::class.java, edit).setup().get()
        views<EditText>(activity)[1].setText("nosuch")
        button(activity, "Connect").performClick()
        assertTrue(status(activity).startsWith("ERROR: "))
        // The edit replaced the saved share even though it does not connect.
        assertEquals(listOf(LanShare(server, "nosuch")), LanShares.load(app))
        button(activity, "Delete").performClick()
        assertEquals(emptyList<LanShare>(), LanShares.load(app))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    private inline fun <reified T : View> views(activity: Activity) = tree(activity.window.decorView).filterIsInstance<T>()

    private fun tree(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()

    private fun button(activity: Activity, text: String) = views<Button>(activity).first { it.text == text }

    private fun click(activity: Activity, row: String) {
        val list = views<ListView>(activity).single()
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == row }, 0)
    }

    // LanActivity lists on its own thread and posts the result to the main looper; its status line
    // (the plain TextView) then leaves the "connecting..."/"listing..." text.
    private fun status(activity: Activity): String {
        val line = views<TextView>(activity).single { it.javaClass == TextView::class.java }
        waitFor { !line.text.endsWith("...") }
        return line.text.toString()
    }
}
