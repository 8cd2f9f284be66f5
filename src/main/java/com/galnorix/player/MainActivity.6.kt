package com.galnorix.player

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.session.MediaController

class MainActivity : Activity() {
    private val gold = Color.rgb(218, 199, 158)
    private var controller: MediaController? = null

    private lateinit var playerRoot: FrameLayout
    private lateinit var videoFrame: FrameLayout
    private lateinit var objectScene: ObjectSceneView
    private lateinit var browserButton: ImageButton
    private lateinit var audioTrackButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var artistView: TextView
    private lateinit var yearView: TextView
    private lateinit var formatChain: TextView
    private lateinit var elapsed: TextView
    private lateinit var total: TextView
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var sourceLabel: TextView
    private lateinit var outputBadge: TextView
    private lateinit var settingsDialog: SettingsDialog
    private lateinit var toolbar: LinearLayout
    private lateinit var trackInfo: LinearLayout
    private lateinit var transport: LinearLayout
    private lateinit var formatFooter: LinearLayout
    private lateinit var timeRow: LinearLayout
    private lateinit var controls: LinearLayout
    private lateinit var audioRow: LinearLayout
    private lateinit var audioScroll: HorizontalScrollView
    private lateinit var sourceRow: LinearLayout
    private lateinit var normalizationLabel: TextView
    private lateinit var loadingView: FrameLayout

    private fun buildPlayerScreen() {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT throughout. videoFrame goes in first, so it is
        // at the bottom of the drawing order.
        playerRoot.addView(videoFrame, FrameLayout.LayoutParams(-1, -1))
        // Added with zero width and height, so the scene takes no space until its layout params
        // are changed; being added after videoFrame, it draws over the video.
        playerRoot.addView(objectScene, FrameLayout.LayoutParams(0, 0))
        toolbar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
        }
        browserButton = iconAction(R.drawable.ic_menu, "Открыть файловый обзор") { pickFile() }
        toolbar.addView(browserButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        toolbar.addView(label("galnoRix", 18f, Color.WHITE).apply { typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD); layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) } })
        // Версии в шапке (мелко, серым).
        toolbar.addView(label(buildVersions(), 10f, Color.argb(120, 255, 255, 255)).apply {
            // Zero width with weight 1 gives this label all the leftover width, which pushes the
            // badge and settings button to the right edge. Longer text is cut to two lines.
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, -2, 1f))
        outputBadge = label("", 12f, Color.LTGRAY).apply { gravity = Gravity.END; layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) } }
        toolbar.addView(outputBadge)
        toolbar.addView(iconAction(R.drawable.ic_more, "Настройки") {
            settingsDialog.show()
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        playerRoot.addView(toolbar)

        trackInfo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(artistView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            addView(yearView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
            // Изменение высоты колонки → пересчёт раскладки.
            addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
                if (b - t != ob - ot) layoutPlayer()
            }
        }
        // Line limits are set after the views are added to trackInfo. The title may wrap to two
        // lines, which changes the column height and triggers its listener.
        titleView.maxLines = 2
        titleView.ellipsize = android.text.TextUtils.TruncateAt.END
        artistView.maxLines = 1
        artistView.ellipsize = android.text.TextUtils.TruncateAt.END
        yearView.maxLines = 1
        yearView.ellipsize = android.text.TextUtils.TruncateAt.END
        playerRoot.addView(trackInfo)

        transport = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        formatChain = label("", 12f, gold)
        // GONE gives the line zero height, so the footer shrinks to the format chain alone.
        normalizationLabel = label("", 12f, gold).apply { visibility = View.GONE }
        formatFooter = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(formatChain, LinearLayout.LayoutParams(-1, -2))
            addView(normalizationLabel, LinearLayout.LayoutParams(-1, -2))
            // Изменение высоты зоны → пересчёт раскладки.
            addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
                if (b - t != ob - ot) layoutPlayer()
            }
        }
        playerRoot.addView(formatFooter)

        timeRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Both time labels are at least 48dp wide.
            elapsed = label("0:00", 12f, Color.LTGRAY).apply { gravity = Gravity.START; minWidth = dp(48) }
            total = label("—", 12f, Color.LTGRAY).apply { gravity = Gravity.END; minWidth = dp(48) }
            addView(elapsed, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
            addView(total, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        }
        // Здесь только время, без шкалы поиска.
        transport.addView(timeRow, LinearLayout.LayoutParams(-1, dp(48)))
        audioRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        audioScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(0, 0, 0, dp(12))
            // WRAP_CONTENT lets the row grow wider than the screen, so the scroll view can scroll
            // it.
            addView(audioRow, ViewGroup.LayoutParams(-2, -2))
            // Hidden at start, so the transport column reserves no height for audio chips.
            visibility = View.GONE
        }
        transport.addView(audioScroll, LinearLayout.LayoutParams(-1, -2))
        controls = LinearLayout(this).apply { gravity = Gravity.CENTER }
        audioTrackButton = iconAction(R.drawable.ic_speaker, "Звук: аудиодорожки и нормализация") {
            showAudioMenu()
        }.also {
            it.imageTintList = ColorStateList.valueOf(Color.WHITE)
            // Hidden at start. The other buttons keep their equal shares of the row while it is
            // gone.
            it.visibility = View.GONE
        }
        controls.addView(audioTrackButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        previousButton = iconAction(R.drawable.ic_rewind, "Предыдущий трек или глава", transport = true) {
            navigateTrack(-1)
        }
        // Previous, pause and next each get weight 1, so they split equally whatever width the
        // fixed 48dp audio button leaves.
        controls.addView(previousButton, LinearLayout.LayoutParams(0, dp(64), 1f))
        pauseButton = iconAction(R.drawable.ic_play, "Воспроизвести", transport = true) {
            // Does nothing while controller is null. playWhenReady decides the toggle, so a player
            // that is buffering but set to play is paused.
            controller?.let { if (it.playWhenReady) it.pause() else it.play() }
        }.apply { setPadding(dp(12), dp(8), dp(12), dp(8)) }
        controls.addView(pauseButton, LinearLayout.LayoutParams(0, dp(80), 1f))
        nextButton = iconAction(R.drawable.ic_forward, "Следующий трек или глава", transport = true) {
            navigateTrack(1)
        }
        controls.addView(nextButton, LinearLayout.LayoutParams(0, dp(64), 1f))
        // D-pad down from the menu button jumps straight to play/pause. pauseButton must already
        // exist here, since its id is read at this point.
        browserButton.nextFocusDownId = pauseButton.id
        transport.addView(controls, LinearLayout.LayoutParams(-1, dp(80)))
        playerRoot.addView(transport)

        sourceRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(iconAction(R.drawable.ic_folder_open, "Выбрать музыку") { pickFile() }, LinearLayout.LayoutParams(dp(52), dp(52)))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label("Источник", 12f, Color.rgb(165, 162, 173)))
                sourceLabel = label("Файлы устройства / LAN", 13f, Color.WHITE).apply {
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                }
                addView(sourceLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) })
        }
        playerRoot.addView(sourceRow)

        // Экран загрузки поверх плеера.
        loadingView = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(16, 14, 21))
            // Clickable so touches on the loading screen are consumed and never reach the player
            // controls beneath it.
            isClickable = true
            addView(ProgressBar(this@MainActivity).apply { isIndeterminate = true }, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER))
            visibility = View.GONE
        }
        // Added last, so it is drawn above every other child of playerRoot.
        playerRoot.addView(loadingView, FrameLayout.LayoutParams(-1, -1))

        // Called last because it needs outputBadge, which exists only after the toolbar is built.
        refreshOutputBadge()
    }

}
