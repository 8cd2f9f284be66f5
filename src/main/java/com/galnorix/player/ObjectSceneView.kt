package com.galnorix.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The objects of an object-based source (Atmos/JOC) seen from above. While shown it hands its clock
 * to the native object monitor and draws the positions the monitor reports, one dot per object.
 */
class ObjectSceneView(context: Context) : View(context) {
    private var clock: () -> Long = { 0L }
    private var showBackdrop = true
    // x, y, z and level of each object, as objectSnapshot fills them in; x and y run from -1 to 1.
    private val values = FloatArray(MAX_OBJECTS * 4)
    private val density = resources.displayMetrics.density
    private val gold = Color.rgb(218, 199, 158)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gold }
    private val backdrop = Paint().apply { color = Color.argb(210, 16, 14, 21) }
    private val room = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.argb(110, 218, 199, 158)
    }

    fun setClock(clock: () -> Long) { this.clock = clock }

    /** Over the artwork the scene brings its own dark backdrop; over video it draws the dots alone. */
    fun setShowBackdrop(show: Boolean) {
        showBackdrop = show
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A library that did not load leaves the scene empty rather than failing the draw.
        val count = runCatching {
            GalnorixNative.objectClock(clock())
            GalnorixNative.objectSnapshot(values)
        }.getOrDefault(0).coerceIn(0, MAX_OBJECTS)
        val w = width.toFloat()
        val h = height.toFloat()
        if (showBackdrop) canvas.drawRect(0f, 0f, w, h, backdrop)
        // The room and the listener at its centre.
        val inset = 12 * density
        canvas.drawRect(inset, inset, w - inset, h - inset, room)
        canvas.drawCircle(w / 2, h / 2, 6 * density, room)
        for (i in 0 until count) {
            val x = values[i * 4].coerceIn(-1f, 1f)
            val y = values[i * 4 + 1].coerceIn(-1f, 1f)
            val z = values[i * 4 + 2].coerceIn(0f, 1f)
            // Higher objects are drawn larger; quiet ones fainter.
            dot.alpha = (80 + 175 * values[i * 4 + 3].coerceIn(0f, 1f)).toInt()
            canvas.drawCircle(w / 2 + x * (w / 2 - inset), h / 2 - y * (h / 2 - inset), (4 + 6 * z) * density, dot)
        }
        // Drawing again on the next frame keeps the scene on the playback clock while it is shown.
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }

    private companion object {
        const val MAX_OBJECTS = 128
    }
}
