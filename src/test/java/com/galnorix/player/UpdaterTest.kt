package com.galnorix.player

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val apk = File.createTempFile("galnorix", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
    private var server: StandIn? = null
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() {
        server?.close()
        apk.delete()
    }

    private fun check(versionCode: Int) {
        server = StandIn("stubs/update/UpdateServer.java", apk.path, "$versionCode", "0.1.3").also {
            activity.getSharedPreferences("galnorix", Context.MODE_PRIVATE).edit()
                .putString("update_url", "${it.address}/update.json").commit()
        }
        Updater.check(activity)
        settle()
    }

    // Runs what the UI thread was handed, waits for the updater's threads, then runs what they handed it.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name == "galnorix-update" }.forEach { it.join(20000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionIsOfferedAndHandedToInstaller() {
        check(BuildConfig.VERSION_CODE + 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Доступна версия 0.1.3. Установить?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertArrayEquals(apk.readBytes(), activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun sameVersionIsNotOffered() {
        check(BuildConfig.VERSION_CODE)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
