/*
 * Builds, entirely in code, a settings dialog for audio output format, the Discogs toggle,
 * listening mode and screen dimming, writing each choice straight into the "galnorix" shared
 * preferences. The constructor first normalizes the stored audio keys, then places a title column
 * and a scrolling options column side by side on television and stacked otherwise. Audio choices
 * call onAudioChanged, while dimming changes and every key-down or touch-down call onInteraction.
 * A ScreenDimmer built over the root frame is started in show and stopped in dismiss, and a key or
 * touch it reports as a wake is consumed.
 */
package com.galnorix.player

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/**
 * The television flag drives layout orientation, padding, text sizes, focus behaviour and window
 * size. videoPlaying is only handed on to ScreenDimmer.
 */
internal class SettingsDialog(
    private val activity: Activity,
    private val television: Boolean,
    private val onAudioChanged: () -> Unit,
    private val onInteraction: () -> Unit,
    videoPlaying: () -> Boolean
) : Dialog(activity) {
    private val prefs = activity.getSharedPreferences("galnorix", Context.MODE_PRIVATE)
    private val accent = Color.rgb(218, 199, 158)
    /**
     * Holds the first radio button created by any createChoices call, which is the "Авто" output
     * option. show gives it focus on television so D-pad navigation has a starting point.
     */
    private var firstOption: View? = null
    private val screenDimmer: ScreenDimmer
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Normalize the stored output mode to either auto or TrueHD.
        val oldMode = prefs.getString("audio_out", "auto")
        // This runs on every construction. TrueHD survives if either key already holds "truehd",
        // and anything else collapses to auto. For example, audio_out "pcm" with output_mode "pcm"
        // becomes "auto" and "pcm", and prefer_ddplus is forced false in every case.
        val migratedAdvancedOutput =
            oldMode == "truehd" || prefs.getString("output_mode", "pcm") == "truehd"
        val effectiveOutput = if (migratedAdvancedOutput) "truehd" else "auto"
        prefs.edit()
            .putString("audio_out", effectiveOutput)
            .putString("output_mode", if (effectiveOutput == "truehd") "truehd" else "pcm")
            .putBoolean("prefer_ddplus", false)
            .apply()
        val content = LinearLayout(context).apply {
            orientation = if (television) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setPadding(dp(if (television) 40 else 20), dp(24), dp(if (television) 40 else 20), dp(16))
            setBackgroundColor(Color.rgb(16, 14, 21))
        }
        val title = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(text("НАСТРОЙКИ", 12f, accent))
            addView(text("Звук и экран", if (television) 30f else 26f, Color.WHITE).apply {
                setPadding(0, dp(12), 0, dp(12))
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            })
            addView(text(if (television) "Настройте звук\nдля вашей системы" else "Всё необходимое для воспроизведения", 14f))
            addView(text("‹  Назад", 16f, accent).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(48)
                contentDescription = "Закрыть настройки"
                background = rowBackground()
                isFocusable = true
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(20) })
        }
        // On television the title column is fixed at 250dp and full height. On phones it spans the
        // width above the options.
        content.addView(title, if (television) LinearLayout.LayoutParams(dp(250), MATCH_PARENT).apply {
            rightMargin = dp(40)
        } else LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(20) })
        val options = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // A zero size on the main axis with weight 1 lets the scroll view take all the space the
        // title column leaves.
        content.addView(ScrollView(context).apply {
            isFillViewport = false
            addView(options)
        }, if (television) LinearLayout.LayoutParams(0, MATCH_PARENT, 1f) else LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val audioOut = prefs.getString("audio_out", "auto")
        options.section(
            "Формат вывода",
            "Предел частоты при преобразовании в TrueHD. Исходный поток передаётся без изменений."
        ).let {
            // The callback keeps output_mode in step with audio_out, in the same pairing the
            // migration above uses, and stores the 48 kHz cap as a separate flag.
            createChoices(
                it,
                listOf("Авто", "TrueHD до 192 кГц", "TrueHD до 48 кГц"),
                when {
                    // Maps the stored keys to a radio index. A non-TrueHD output gives 0, TrueHD
                    // with truehd_48k gives 2, and plain TrueHD gives 1.
                    audioOut != "truehd" -> 0
                    prefs.getBoolean("truehd_48k", false) -> 2
                    else -> 1
                }
            ) { index ->
                prefs.edit()
                    .putString("audio_out", if (index == 0) "auto" else "truehd")
                    .putString("output_mode", if (index == 0) "pcm" else "truehd")
                    .putBoolean("truehd_48k", index == 2)
                    .putBoolean("prefer_ddplus", false)
                    .apply()
                onAudioChanged()
            }
        }
        options.section(
            "Музыкальная библиотека",
            "Обложки и информация об альбомах из Discogs."
        ).addView(Switch(context).apply {
            text = "Использовать Discogs"
            textSize = 16f
            setTextColor(Color.WHITE)
            minHeight = dp(52)
            background = rowBackground()
            setPadding(dp(8), 0, dp(8), 0)
            // The Discogs state is read and written through Discogs, not through the prefs held
            // here.
            isChecked = Discogs.enabled(context)
            setOnCheckedChangeListener { _, enabled -> Discogs.setEnabled(context, enabled) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        options.section(
            "Режим прослушивания",
            "Автоматический выбор выхода или пространственный звук в наушниках."
        ).let {
            createChoices(
                it,
                listOf("Авто (HDMI)", "Бинауральный (наушники)"),
                if (prefs.getBoolean("force_binaural", false)) 1 else 0
            ) { index ->
                prefs.edit().putBoolean("force_binaural", index == 1).apply()
                onAudioChanged()
            }
        }
        options.section(
            "Гасить яркость экрана",
            "Тёмный полупрозрачный слой после бездействия снижает яркость статичного изображения на OLED. При воспроизведении видео не включается. Касание или кнопка возвращает яркость."
        ).let {
            // screen_dim_minutes uses 0 for off and 1 to 10 for the delay. The slider's progress
            // 0..9 maps to progress + 1 minutes, so a saved 0 shows "1 мин." on a disabled slider.
            val savedMinutes = prefs.getInt("screen_dim_minutes", 0).coerceIn(0, 10)
            val delaySummary = text("Через ${savedMinutes.coerceAtLeast(1)} мин.", 15f, accent)
            val screenDelay = SeekBar(context).apply {
                max = 9
                progress = savedMinutes.coerceAtLeast(1) - 1
                isEnabled = savedMinutes > 0
                minimumHeight = dp(48)
                progressTintList = ColorStateList.valueOf(accent)
                thumbTintList = ColorStateList.valueOf(accent)
                contentDescription = "Задержка затемнения в минутах"
                keyProgressIncrement = 1
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        delaySummary.text = "Через ${progress + 1} мин."
                        // Only user moves persist the value and count as interaction. The summary
                        // label follows every progress change.
                        if (fromUser) {
                            prefs.edit().putInt("screen_dim_minutes", progress + 1).apply()
                            onInteraction()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                })
            }
            it.addView(Switch(context).apply {
                text = "Затемнять экран"
                textSize = 16f
                setTextColor(Color.WHITE)
                minHeight = dp(48)
                background = rowBackground()
                isChecked = savedMinutes > 0
                // Turning the switch on writes the slider's current minutes, such as progress 4
                // giving 5. Turning it off writes 0 but leaves the slider where it was, ready to
                // be restored.
                setOnCheckedChangeListener { _, enabled ->
                    screenDelay.isEnabled = enabled
                    prefs.edit().putInt(
                        "screen_dim_minutes",
                        if (enabled) screenDelay.progress + 1 else 0
                    ).apply()
                    onInteraction()
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            it.addView(delaySummary)
            it.addView(screenDelay, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        }
        // ScreenDimmer receives this frame, not the inner content, together with videoPlaying.
        val frame = FrameLayout(context)
        frame.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(frame)
        // The dimmer is created last, after setContentView, so the frame it receives is already
        // attached as the dialog's content.
        screenDimmer = ScreenDimmer(frame, videoPlaying)
    }
    /**
     * Converts dp to pixels and truncates. At density 2.625, dp(20) gives 52.5, which becomes 52.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    /**
     * Creates a rounded card holding a title and an optional description, appends it to the
     * receiver and returns the card, so callers add their controls below the description. An empty
     * description adds no text view.
     */
    private fun LinearLayout.section(title: String, description: String) =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.rgb(29, 26, 36))
            }
            addView(text(title, 17f, Color.WHITE).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            })
            if (description.isNotEmpty()) {
                addView(text(description, 13f).apply { setPadding(0, dp(6), 0, dp(10)) })
            }
            this@section.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        }
    /**
     * Builds one radio group from the labels and reports the chosen label's index through
     * onChange.
     */
    private fun createChoices(
        parent: LinearLayout,
        labels: List<String>,
        selected: Int,
        onChange: (Int) -> Unit
    ) {
        val group = RadioGroup(context)
        labels.forEachIndexed { index, label ->
            group.addView(RadioButton(context).apply {
                // RadioGroup needs a distinct id on each button to keep a single selection and to
                // pass checkedId back to the listener.
                id = View.generateViewId()
                text = label
                textSize = if (television) 16f else 15f
                setTextColor(Color.WHITE)
                buttonTintList = ColorStateList.valueOf(accent)
                background = rowBackground()
                setPadding(dp(8), dp(8), dp(8), dp(8))
                minHeight = dp(48)
                // On television, touch-mode focus lets the focused-state background show while
                // navigating with a remote.
                isFocusableInTouchMode = television
                // The initial check is set before the group listener is attached, so opening the
                // dialog does not fire onChange.
                isChecked = index == selected
                if (firstOption == null) firstOption = this
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The group holds only the buttons, in label order, so the child index equals the label
        // index.
        group.setOnCheckedChangeListener { _, checkedId ->
            onChange(group.indexOfChild(group.findViewById(checkedId)))
        }
        parent.addView(group)
    }
    /**
     * super.show runs first so the window exists before it is styled. On television the window
     * takes 94% × 90% of the display, so 1920×1080 gives 1804×972.
     */
    override fun show() {
        super.show()
        onInteraction()
        screenDimmer.start()
        if (television) firstOption?.requestFocus()
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            setLayout(
                if (television) (activity.resources.displayMetrics.widthPixels * .94f).toInt() else MATCH_PARENT,
                if (television) (activity.resources.displayMetrics.heightPixels * .90f).toInt() else MATCH_PARENT
            )
        }
    }
    /**
     * Only ACTION_DOWN counts as interaction. When wake returns true, the press is consumed so it
     * does not also act on the focused control, although its ACTION_UP still passes through.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            onInteraction()
            if (screenDimmer.wake()) return true
        }
        return super.dispatchKeyEvent(event)
    }
    /**
     * This mirrors dispatchKeyEvent for touch: a wake-up tap is swallowed instead of toggling
     * whatever lies under the finger.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            onInteraction()
            if (screenDimmer.wake()) return true
        }
        return super.dispatchTouchEvent(event)
    }
    /**
     * The dimmer is stopped before the dialog is dismissed. This covers the back row's click and
     * any other path that calls dismiss.
     */
    override fun dismiss() {
        screenDimmer.stop()
        super.dismiss()
    }
    /**
     * Text defaults to the muted grey used for descriptions unless a colour is passed.
     */
    private fun text(value: String, size: Float, color: Int = Color.rgb(170, 165, 183)) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
        }
    /**
     * Each call builds a new drawable, so every row owns its own state. StateListDrawable uses the
     * first state that matches, so the empty catch-all state must stay last. Focused and pressed
     * rows share the accent-outlined shape.
     */
    private fun rowBackground(): StateListDrawable {
        fun shape(focused: Boolean) = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(if (focused) Color.rgb(64, 56, 42) else Color.TRANSPARENT)
            if (focused) setStroke(dp(2), accent)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(true))
            addState(intArrayOf(android.R.attr.state_pressed), shape(true))
            addState(intArrayOf(), shape(false))
        }
    }
}
