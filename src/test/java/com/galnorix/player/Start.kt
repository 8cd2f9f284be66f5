package com.galnorix.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the host's part under Robolectric and no more. Launches MainActivity as the
 * launcher does (with -Dstart.file as the `path` extra), lets the main looper run for some
 * seconds, prints what the screen shows and saves target/start.png. Without a file a fresh start
 * opens the file browser, which is then the screen shown; its volume is -Dstart.folder.
 * Run: mvn -B test-compile exec:exec -Dstart.file=FILE (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostStorage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Host.bindPlaybackService(app)
        val file = System.getProperty("start.file")?.takeIf { it.isNotEmpty() }?.let { File(it).absoluteFile }
        HostStorage.volume(app, file?.parentFile ?: File(System.getProperty("start.folder") ?: ".").absoluteFile)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        file?.let { launch.putExtra("path", it.path) }
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(screen).nextStartedActivity?.let { screen = Robolectric.buildActivity(FileBrowserActivity::class.java, it).setup().get() }
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        val root = screen.window.decorView
        println("${screen.javaClass.simpleName}:")
        PlaybackTest.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
