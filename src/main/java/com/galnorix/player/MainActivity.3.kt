package com.galnorix.player

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

class MainActivity : Activity() {

    internal val chapterPaint by lazy(LazyThreadSafetyMode.NONE) {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var settingsDialog: SettingsDialog
    private lateinit var screenDimmer: ScreenDimmer
    private lateinit var toolbar: LinearLayout
    private lateinit var trackInfo: LinearLayout
    private lateinit var transport: LinearLayout
    private lateinit var controls: LinearLayout
    private lateinit var formatFooter: LinearLayout
    private lateinit var sourceRow: LinearLayout
    private lateinit var playerRoot: FrameLayout
    private lateinit var pauseButton: ImageButton
    private lateinit var objectScene: ObjectSceneView
    private var videoAttached = false
    private var uiHidden = false
    private var hideScheduled = false
    private var objectSceneShowing = false
    private var openGeneration = 0

    private var lastInput = 0L
    private var downPresses = 0
    private var downPressFirst = 0L
    private val hideUi = Runnable {
        hideScheduled = false
        if (videoAttached && !settingsShowing()) {
            showUi(false)
        }
    }

    /**
     * The result truncates: at density 1.5, dp(3) gives 4.
     */
    internal inline fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun settingsShowing() = ::settingsDialog.isInitialized && settingsDialog.isShowing

    private fun showUi(visible: Boolean) {
        // Only a real flip of the hidden state reaches layoutPlayer(); repeated calls with the
        // same value skip the relayout.
        val changed = uiHidden == visible
        uiHidden = !visible
        val state = if (visible) View.VISIBLE else View.INVISIBLE
        toolbar.visibility = state
        trackInfo.visibility = state
        transport.visibility = state
        controls.visibility = state
        formatFooter.visibility = state
        // The source row shows only without video and when the player is at least as tall as it is
        // wide; GONE takes its space out of the layout.
        sourceRow.visibility = if (visible && !videoAttached
            && playerRoot.height >= playerRoot.width
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (changed) layoutPlayer()
    }

    private fun revealUi() {
        // The pending hide is cancelled so the controls don't vanish straight after being
        // revealed.
        handler.removeCallbacks(hideUi)
        hideScheduled = false
        showUi(true)
        if (currentFocus == null) pauseButton.requestFocus()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // When wake() returns true, the press is consumed, so it does not also act on the
            // controls.
            if (::screenDimmer.isInitialized && screenDimmer.wake()) return true
            lastInput = SystemClock.uptimeMillis()
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && downPressed()) return true
            // Back passes through while the controls are hidden, so the double-Back exit still
            // works.
            if (uiHidden && event.keyCode != KeyEvent.KEYCODE_BACK) {
                revealUi()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Three D-pad Down presses within three seconds show or hide the object scene. */
    private fun downPressed(): Boolean {
        val now = SystemClock.uptimeMillis()
        // The series restarts once 3000 ms have passed since its first press. Presses at 0, 1000
        // and 2900 ms toggle; at 0, 1000 and 3100 ms the third press starts a new count of one.
        if (now - downPressFirst > 3000) downPresses = 0
        if (downPresses == 0) downPressFirst = now
        downPresses++
        if (downPresses < 3) return false
        // Resetting after the toggle makes a fourth press begin a fresh series.
        downPresses = 0
        toggleObjectScene()
        return true
    }

    private fun toggleObjectScene() {
        if (objectSceneShowing) {
            hideObjectScene()
            return
        }
        val player = PlaybackStatus.player
        val position = player?.objectScenePositionMs ?: 0L
        if (player == null || player.objectSceneKind == null
            || !player.objectSceneStart(position)
        ) {
            toast("Нет объектов в этом формате")
            return
        }
        objectSceneShowing = true
        objectScene.visibility = View.VISIBLE
    }

    private fun hideObjectScene() {
        // This guard makes hiding repeatable and keeps objectSceneStop() to one call per shown
        // scene.
        if (!objectSceneShowing) return
        objectSceneShowing = false
        objectScene.visibility = View.GONE
        PlaybackStatus.player?.objectSceneStop()
    }

    private var sceneToast: Toast? = null

    private fun toast(text: String) {
        sceneToast?.cancel()
        sceneToast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
            .also { it.show() }
    }

    private var exitBackUntil = 0L
    private var exitToast: Toast? = null

    @Deprecated("Back is handled by the player on all supported Android versions")
    override fun onBackPressed() {
        val now = SystemClock.elapsedRealtime()
        if (now < exitBackUntil) {
            exitToast?.cancel()
            openGeneration++
            PlaybackStatus.player?.stop()
            startService(
                Intent(this, PlaybackService::class.java)
                    .setAction("com.galnorix.player.EXIT")
            )
            finishAndRemoveTask()
            return
        }
        // A second Back within 2000 ms exits. A press at 10000 ms arms the exit until 12000 ms.
        exitBackUntil = now + 2_000L
        exitToast?.cancel()
        exitToast = Toast.makeText(
            this, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT
        ).also { it.show() }
    }

    /** A touch wakes the dimmed screen or reveals hidden controls. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            if (::screenDimmer.isInitialized && screenDimmer.wake()) return true
            lastInput = SystemClock.uptimeMillis()
            if (uiHidden) {
                revealUi()
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
