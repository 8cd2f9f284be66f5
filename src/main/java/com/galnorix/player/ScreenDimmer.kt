/*
 * Dims the screen by laying a nearly opaque black view over the given FrameLayout after a set idle
 * time. A main-thread Runnable reads the minute setting from shared preferences every second and
 * shows or hides the overlay based on shouldDim. Playing video resets the idle clock, and wake()
 * does the same while hiding the overlay.
 */
package com.galnorix.player

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

class ScreenDimmer(
    private val root: FrameLayout,
    private val playingVideo: () -> Boolean
) {
    private val handler = Handler(Looper.getMainLooper())
    private var lastInput = SystemClock.uptimeMillis()
    private val shade = View(root.context).apply {
        setBackgroundColor(Color.argb(225, 0, 0, 0))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = View.GONE
    }
    // Re-checks the idle time once per second and shows or hides the shade.
    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Each tick during playback counts as input, so idle time starts from zero once
            // playback stops.
            if (playingVideo()) lastInput = now
            val minutes = root.context.getSharedPreferences("galnorix", Context.MODE_PRIVATE)
                .getInt("screen_dim_minutes", 0)
            shade.visibility = if (shouldDim(minutes, now - lastInput, playingVideo())) View.VISIBLE else View.GONE
            // Moving the shade to the end of root's children keeps it above views added after it.
            if (shade.visibility == View.VISIBLE) shade.bringToFront()
            handler.postDelayed(this, 1_000)
        }
    }

    init { root.addView(shade, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

    /**
     * Removing any pending tick first keeps repeated start calls from running two loops.
     */
    fun start() { stop(); handler.post(tick) }
    fun stop() { handler.removeCallbacks(tick); wake() }
    /**
     * Returns true only if the shade was showing before this call.
     */
    fun wake(): Boolean { val was = shade.visibility == View.VISIBLE; lastInput = SystemClock.uptimeMillis(); shade.visibility = View.GONE; return was }

    companion object {
        /**
         * Only 1 to 10 minutes enables dimming, so the default 0 disables it; for example, 2
         * minutes dims once idleMs reaches 120000.
         */
        internal fun shouldDim(minutes: Int, idleMs: Long, playingVideo: Boolean) =
            minutes in 1..10 && !playingVideo && idleMs >= minutes * 60_000L
    }
}
