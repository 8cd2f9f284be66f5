package com.galnorix.player

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val apk = File.createTempFile("galnorix", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
    private var server: StandIn? = null
    private var service: PlaybackService? = null

    @After
    fun stop() {
        // The session's id stays taken until it is released, and the next test's service needs it.
        service?.onDestroy()
        server?.close()
        apk.delete()
    }

    // A start with the update stand-in offering versionCode; MainActivity.onResume runs the check.
    private fun start(versionCode: Int): Activity {
        val app = RuntimeEnvironment.getApplication()
        server = StandIn("stubs/update/UpdateServer.java", apk.path, "$versionCode", "0.1.3").also {
            app.getSharedPreferences("galnorix", Context.MODE_PRIVATE).edit().putString("update_url", "${it.address}/update.json").commit()
        }
        service = Host.bindPlaybackService(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    // Runs what the UI thread was handed, waits for the updater's threads, then runs what they handed it.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name == "galnorix-update" }.forEach { it.join(20000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionIsOfferedAndHandedToInstaller() {
        val activity = start(BuildConfig.VERSION_CODE + 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Доступна версия 0.1.3. Установить?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The fresh start has opened the file browser first.
        val intent = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk.readBytes(), activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun sameVersionIsNotOffered() {
        start(BuildConfig.VERSION_CODE)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
