package com.galnorix.player

import android.graphics.Canvas
import android.widget.SeekBar

/**
 * Draws chapter boundaries on top of the normal seek bar. This only paints slim
 * separators at the chapter start positions, positioned against the drawn track
 * (so they line up with the fill).
 */
class ChapterSeekBar(private val activity: MainActivity) : SeekBar(activity) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val marks = activity.chapters
        val duration = activity.controller?.duration ?: 0L
        if (marks.isEmpty() || duration <= 0L) return
        val drawable = progressDrawable ?: return
        val bounds = drawable.bounds ?: return
        if (bounds.isEmpty) return

        val paint = activity.chapterPaint
        // The drawable's bounds are offset by the padding, so the padding is added back here to
        // match the drawn fill.
        val originX = paddingLeft + bounds.left
        val width = bounds.width().toFloat()
        val centerY = paddingTop + (bounds.top + bounds.bottom) / 2f
        val half = activity.dp(1)

        for (ms in marks) {
            // Marks at either end would sit on the track edge. For example, a mark of 25000 ms on
            // a 100000 ms duration with a 400 px width lands 100 px in.
            if (ms <= 0L || ms >= duration) continue
            val x = originX + width * ms / duration
            canvas.drawLine(x, centerY - half, x, centerY + half, paint)
        }
    }
}
