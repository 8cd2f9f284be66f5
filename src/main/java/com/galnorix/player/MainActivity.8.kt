package com.galnorix.player

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.io.File

class MainActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    internal var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var pending: Uri? = null

    private lateinit var status: TextView
    private lateinit var jocButton: Button
    private var lastOpen: (() -> ParcelFileDescriptor?)? = null
    private var bufferingPulse: ValueAnimator? = null
    private lateinit var outputBadge: TextView
    private lateinit var controls: LinearLayout
    private lateinit var seekBar: SeekBar
    private lateinit var screenDimmer: ScreenDimmer
    private lateinit var settingsDialog: SettingsDialog
    private var exitToast: Toast? = null
    private var openGeneration = 0

    private fun buildVersions(): String {
        val apk = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            "?"
        }
        // runCatching turns any Throwable from the native call into "?", including a library that
        // failed to load.
        val lib = runCatching { GalnorixNative.version() }.getOrDefault("?")
        val debug = ""
        return "apk $apk$debug\nlib $lib"
    }

    private fun deviceLabel(): String {
        val out = getSystemService(AudioManager::class.java)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Priority order matters: HDMI wins over Bluetooth, which wins over any wired, USB or BLE
        // headset, even when several outputs are listed at once.
        return when {
            out.any { it.type == AudioDeviceInfo.TYPE_HDMI } -> "HDMI"
            out.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } -> "Bluetooth"
            out.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET } -> "Наушники"
            else -> "Аудиовыход"
        }
    }

    private fun refreshOutputBadge() {
        // Can be called before the views are built. Until then it does nothing.
        if (!::outputBadge.isInitialized) return
        val tv = outputBadge
        val binaural = binauralActive(this)
        val out = deviceLabel()
        // Landscape is detected by the badge sitting inside the controls row rather than by
        // configuration.
        val landscape = tv.parent === controls
        // This compares against the exact label returned by deviceLabel(), so the two strings must
        // stay in sync.
        val useHeadphones = binaural || out == "Наушники"
        // Binaural always shows an icon. Otherwise the icon appears only in landscape and not for
        // HDMI, and the text label is shown instead.
        val hasIcon = binaural || (landscape && out != "HDMI")
        tv.setPadding(if (landscape && hasIcon) dp(12) else 0, 0, if (landscape && hasIcon) dp(12) else 0, 0)
        tv.gravity = if (landscape) Gravity.CENTER else Gravity.END
        tv.text = if (hasIcon) "" else out
        val icon = if (useHeadphones) R.drawable.ic_headphones else R.drawable.ic_speaker
        tv.setCompoundDrawables(
            if (hasIcon) getDrawable(icon)?.apply { setBounds(0, 0, dp(if (landscape) 24 else 18), dp(if (landscape) 24 else 18)) } else null,
            null, null, null
        )
        tv.contentDescription = if (binaural) "Наушники, бинауральный звук" else out
    }

    private fun updateBufferingPulse(buffering: Boolean) {
        if (!::seekBar.isInitialized) return
        seekBar.splitTrack = buffering || seekBar.hasFocus()
        // Only one animator is created, so repeated buffering=true calls do not stack pulses.
        if (buffering && bufferingPulse == null) {
            // The thumb alpha runs 255 → 70 → 255, each way in 900 ms, until cancelled.
            bufferingPulse = ValueAnimator.ofInt(0xFF, 0x46).apply {
                duration = 900
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { seekBar.thumb.alpha = it.animatedValue as Int; seekBar.invalidate() }
                start()
            }
        } else if (!buffering) {
            bufferingPulse?.cancel()
            bufferingPulse = null
            // When idle, the thumb is visible only while the seek bar has focus.
            seekBar.thumb.alpha = if (seekBar.hasFocus()) 0xFF else 0
            seekBar.invalidate()
        }
    }

    private var updateChecked = false

    override fun onResume() {
        super.onResume()
        if (::screenDimmer.isInitialized) {
            screenDimmer.start()
        }
        // The update check runs once per activity instance, not on every resume.
        if (!updateChecked) {
            updateChecked = true
            Updater.check(this)
        }
    }

    override fun onPause() {
        if (::screenDimmer.isInitialized) {
            screenDimmer.stop()
        }
        super.onPause()
    }

    override fun onDestroy() {
        openGeneration++   // отменить незавершённую загрузку
        hideObjectScene()
        exitToast?.cancel()
        updateBufferingPulse(false)
        handler.removeCallbacks(ticker)
        handler.removeCallbacks(hideUi)
        if (::settingsDialog.isInitialized) {
            settingsDialog.dismiss()
        }
        controller?.clearVideoSurface()
        controller?.release()
        controller = null
        // Cancels a connection still in progress, so its listener never installs a controller on a
        // destroyed activity.
        controllerFuture?.cancel(true)
        controllerFuture = null
        super.onDestroy()
    }

    private fun connectController() {
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        // directExecutor runs this on whichever thread completes the future. The status and
        // handler calls below assume that is the main thread.
        future.addListener({
            try {
                val c = future.get()
                controller = c
                c.addListener(listener)
                // Показать обложку для уже идущего воспроизведения.
                if (pending == null) {
                    c.currentMediaItem?.localConfiguration?.uri?.let { uri ->
                        loadArtwork(uri, c.mediaMetadata.title?.toString() ?: uri.lastPathSegment ?: "")
                    }
                }
                handler.post(ticker)
                // Открыть файл, ожидавший подключения контроллера.
                pending?.let {
                    val key = it.toString()
                    operation(c, it, key)
                    pending = null
                }
            } catch (e: Throwable) {
                status.text = "controller error: ${e.message}"
            }
        }, MoreExecutors.directExecutor())
    }

    private fun encodeTest() {
        val open = lastOpen
        if (open == null) {
            status.text = "Open a file first"
            return
        }
        // Playback and the position ticker are stopped before the test reads the file.
        controller?.stop()
        handler.removeCallbacks(ticker)
        // Disabled so that runs cannot overlap. It is re-enabled on the UI thread once encoding
        // ends.
        jocButton.isEnabled = false
        status.text = "Auro -> JOC test: encoding 3 s..."
        Thread {
            Thread.sleep(800)
            val dst = File(filesDir, "auro_test.ec3").absolutePath
            val profiles = listOf(
                EncodeProfile("joc", "dolby-7.1.4", 768000, dst),
                EncodeProfile("joc", "dolby-5.1.4", 448000, ""),
                EncodeProfile("joc", "dolby-5.1.2", 192000, ""),
                EncodeProfile("truehd", "dolby-7.1.4", 0, File(filesDir, "auro_test.thd").absolutePath),
            )
            val text = try {
                // All profiles are encoded in turn from the same descriptor, which use closes
                // afterwards. A null from open() becomes an error message instead.
                open()?.use { pfd ->
                    profiles.joinToString("\n\n") { profile ->
                        GalnorixNative.encodeAuro(pfd.fd, 3, profile.path, profile.layout, profile.bitrate, profile.codec)
                    }
                } ?: "ERROR: cannot reopen file"
            } catch (e: Throwable) {
                "ERROR: ${e.message}"
            }
            Log.i("galnorix", "joc test:\n$text")
            runOnUiThread {
                status.text = text
                jocButton.isEnabled = true
            }
        }.start()
    }

    private fun binauralTest() {
        val open = lastOpen
        if (open == null) {
            status.text = "Open a file first"
            return
        }
        controller?.stop()
        handler.removeCallbacks(ticker)
        status.text = "Auro -> binaural test: decoding 3 s..."
        Thread {
            Thread.sleep(800)
            val wav = File(filesDir, "auro_binaural.wav").absolutePath
            val text = try {
                open()?.use { pfd ->
                    GalnorixNative.binauralTest(pfd.fd, 3, wav)
                } ?: "ERROR: cannot reopen file"
            } catch (e: Throwable) {
                "ERROR: ${e.message}"
            }
            Log.i("galnorix", "binaural test:\n$text")
            runOnUiThread { status.text = text }
        }.start()
    }

}
