package com.galnorix.player

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch

class MainActivity : Activity() {
    private val colorCream = Color.rgb(241, 237, 226)
    private val colorGold = Color.rgb(218, 199, 158)
    private val colorInk = Color.rgb(23, 26, 26)

    private lateinit var handler: Handler
    private lateinit var ticker: Runnable
private fun styleButton(button: Button, primary: Boolean) {
        button.isAllCaps = false
        button.textSize = 14f
        button.setTextColor(if (primary) colorInk else colorCream)
        // TextView's minWidth and View's minimumWidth are separate floors, so both are cleared to
        // let the button shrink to its text.
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = dp(48); button.setPadding(dp(12), 0, dp(12), 0)
        val background = StateListDrawable()
        // A StateListDrawable uses the first state that matches, so focused is checked before
        // pressed, and the empty state array must come last as the fallback.
        background.addState(intArrayOf(android.R.attr.state_focused), buttonShape(primary, true))
        background.addState(intArrayOf(android.R.attr.state_pressed), buttonShape(primary, true))
        background.addState(intArrayOf(), buttonShape(primary, false))
        button.background = background
}

    private fun buttonShape(primary: Boolean, focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(if (primary) 30 else 8).toFloat()
        // A secondary button has a transparent fill unless focused or pressed, so only the gold
        // stroke and darker fill show those states.
        setColor(if (primary) colorGold else if (focused) Color.rgb(76, 70, 56) else Color.TRANSPARENT)
        if (focused) setStroke(dp(2), colorGold)
    }

    private fun showAudioMenu() = run {
        val tracks = PlaybackStatus.audioTracks
        val normalization = Switch(this).apply {
            text = "Нормализация громкости\nСо следующего запуска трека"
            isChecked = getSharedPreferences("galnorix", MODE_PRIVATE).getBoolean("normalization_enabled", false)
            setPadding(dp(20), dp(12), dp(20), dp(12))
            // Any toggle also drops the stored "atmos_gain_db", so a gain kept under the old
            // setting is not reused.
            setOnCheckedChangeListener { _, enabled ->
                getSharedPreferences("galnorix", MODE_PRIVATE)
                    .edit()
                    .putBoolean("normalization_enabled", enabled)
                    .remove("atmos_gain_db")
                    .apply()
            }
        }
        val dialog = AlertDialog.Builder(this).setTitle("Звук").setView(normalization)
            .setNegativeButton("Закрыть", null)
        // The track list is shown only when there is more than one track to choose from.
        if (tracks.size > 1)
            dialog.setSingleChoiceItems(tracks.toTypedArray(), PlaybackStatus.audioTrack) { menu, i ->
                PlaybackStatus.player?.selectAudioTrack(i); menu.dismiss(); handler.removeCallbacks(ticker); handler.postDelayed(ticker, 250)
            }
        dialog.show()
    }

    private fun iconAction(icon: Int, description: String, transport: Boolean = false, run: () -> Unit) = ImageButton(this).apply {
        id = View.generateViewId(); setImageResource(icon); contentDescription = description
        setPadding(dp(12), dp(12), dp(12), dp(12))
        val state = StateListDrawable()
        // Transport buttons draw an oval ring when pressed or focused; other icons get a rounded
        // tint.
        state.addState(intArrayOf(android.R.attr.state_pressed), if (transport) transportShape(icon, true) else iconShape(Color.argb(190, 65, 60, 77)))
        state.addState(intArrayOf(android.R.attr.state_focused), if (transport) transportShape(icon, false) else iconShape(Color.argb(160, 80, 75, 95)))
        state.addState(intArrayOf(), iconShape(Color.TRANSPARENT))
        background = state; setOnClickListener { run() }
    }

    private fun iconShape(color: Int) = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(color) }

    private fun transportShape(icon: Int, pressed: Boolean) = LayerDrawable(arrayOf(
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (pressed) Color.argb(125, 190, 157, 90) else Color.argb(90, 35, 29, 45))
            setStroke(dp(2), colorGold)
        }
    )).apply {
        // The play ring is 68dp and the others 52dp, centred at a fixed size whatever the button's
        // bounds.
        val size = dp(if (icon == R.drawable.ic_play) 68 else 52)
        setLayerSize(0, size, size); setLayerGravity(0, Gravity.CENTER)
    }

    private fun trackChip(value: String) = Button(this).apply {
        text = value
        isAllCaps = false
        textSize = 12f
        setTextColor(colorCream)
        setShadowLayer(2f, 0f, 1f, Color.BLACK)
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        maxWidth = dp(420); maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(14), 0, dp(14), 0)
        val state = StateListDrawable()
        // Focused wins over pressed, and pressed over selected; focused and selected chips both
        // get the gold stroke.
        state.addState(intArrayOf(android.R.attr.state_focused), chipShape(true, false, false))
        state.addState(intArrayOf(android.R.attr.state_pressed), chipShape(false, true, false))
        state.addState(intArrayOf(android.R.attr.state_selected), chipShape(false, false, true))
        state.addState(intArrayOf(), chipShape(false, false, false))
        background = state
    }

    private fun chipShape(focused: Boolean, pressed: Boolean, selected: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        setColor(when {
            pressed -> Color.argb(190, 65, 60, 77)
            focused -> Color.argb(160, 80, 75, 95)
            selected -> Color.argb(150, 80, 75, 95)
            else -> Color.argb(110, 20, 18, 26)
        })
        if (focused || selected) setStroke(dp(2), colorGold)
    }

}
