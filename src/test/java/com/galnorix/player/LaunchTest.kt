/*
 * Checks that launching MainActivity from the launcher, with the playback service already bound,
 * opens FileBrowserActivity for a result.
 */
package com.galnorix.player

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun freshStartOpensTheFileBrowser() {
        Host.bindPlaybackService(RuntimeEnvironment.getApplication())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Robolectric records startActivityForResult calls instead of launching them; this reads
        // the one made during setup().
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FileBrowserActivity::class.java.name, started.intent.component?.className)
        assertEquals(1, started.requestCode)
    }
}
