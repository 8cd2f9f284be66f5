package com.galnorix.player

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController

class MainActivity : Activity() {
    var controller: MediaController? = null
    private var uiHidden = false
    private var videoAttached = false
    private var shownAudio: List<String> = emptyList()

    private lateinit var playerRoot: FrameLayout
    private lateinit var toolbar: LinearLayout
    private lateinit var backdrop: ImageView
    private lateinit var backdropShade: View
    private lateinit var videoFrame: FrameLayout
    private lateinit var artwork: ImageView
    private lateinit var trackInfo: LinearLayout
    private lateinit var objectScene: ObjectSceneView
    private lateinit var controls: LinearLayout
    private lateinit var sourceRow: LinearLayout
    private lateinit var transport: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var normalizationLabel: TextView
    private lateinit var formatFooter: LinearLayout
    private lateinit var formatChain: TextView
    private lateinit var outputBadge: TextView
    private lateinit var audioTrackButton: ImageButton
    private lateinit var audioScroll: HorizontalScrollView

    private fun layoutPlayer() {
        val width = playerRoot.width
        val height = playerRoot.height
        // Before the root has a size, both are zero and nothing is placed.
        if (width == 0 || height == 0) return

        // A square screen counts as compact.
        val compactWidth = width <= height
        audioTrackButton.visibility = View.VISIBLE
        audioScroll.visibility = if (compactWidth && shownAudio.isNotEmpty()) View.VISIBLE else View.GONE
        // The output badge moves between the toolbar (portrait) and the control row (landscape).
        val outputParent = if (compactWidth) toolbar else controls
        // A view can have only one parent, so it is detached before being re-added; the identity
        // check skips this on passes where the orientation has not changed.
        if (outputBadge.parent !== outputParent) {
            (outputBadge.parent as ViewGroup).removeView(outputBadge)
            if (compactWidth) {
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.rightMargin = dp(8)
                // Inserted at child index 3 of the toolbar, so the toolbar must already hold at
                // least three children or addView throws.
                toolbar.addView(outputBadge, 3, params)
            } else {
                controls.addView(outputBadge, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
        }
        refreshOutputBadge()

        val margin = dp(if (compactWidth) 24 else 32)
        toolbar.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(64), Gravity.TOP)
        val audioLandscape = !compactWidth && !videoAttached
        // Audio landscape puts text and transport right of the artwork, from 47% of the width. For
        // example, width 2000 gives 940.
        val contentLeft = if (audioLandscape) (width * 0.47f).toInt() else margin
        backdrop.visibility = if (videoAttached) View.GONE else View.VISIBLE
        backdropShade.visibility = backdrop.visibility
        videoFrame.setBackgroundColor(if (videoAttached) Color.BLACK else Color.rgb(25, 22, 32))
        backdropShade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            if (compactWidth) {
                intArrayOf(Color.argb(210, 20, 16, 30), Color.argb(250, 12, 11, 17))
            } else {
                intArrayOf(Color.argb(140, 12, 10, 18), Color.argb(180, 12, 10, 18))
            }
        )
        artwork.scaleType = ImageView.ScaleType.FIT_CENTER
        // The source row shows only for compact audio playback with the UI visible.
        sourceRow.visibility = if (compactWidth && !videoAttached && !uiHidden) View.VISIBLE else View.GONE
        titleView.textSize = if (compactWidth) 22f else 28f
        titleView.maxLines = if (compactWidth) 2 else 1

        // Measured before any layout params are set, because its measured height is used below to
        // reserve space above the artwork.
        trackInfo.measure(View.MeasureSpec.makeMeasureSpec(width - contentLeft - margin, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val transportWidth = if (audioLandscape) width - contentLeft - margin else width - dp(16)
        transport.measure(View.MeasureSpec.makeMeasureSpec(transportWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        val footerWidth = when {
            // Audio landscape: the smaller of 37% of the width and the height less dp(130), never
            // below dp(48). With width 2400, height 1080 and dp(130) at 325, this is min(888, 755)
            // = 755.
            audioLandscape -> minOf((width * 0.37f).toInt(), (height - dp(130)).coerceAtLeast(dp(48)))
            else -> width - margin * 2
        }
        formatChain.gravity = if (audioLandscape) Gravity.CENTER_HORIZONTAL else Gravity.START
        formatChain.maxLines = if (audioLandscape) 1 else Int.MAX_VALUE
        formatChain.ellipsize = if (audioLandscape) TextUtils.TruncateAt.END else null
        normalizationLabel.gravity = formatChain.gravity
        formatFooter.measure(View.MeasureSpec.makeMeasureSpec(footerWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val footerBottom = dp(if (compactWidth) 76 else 64)
        val footerHeight = formatFooter.measuredHeight
        formatFooter.layoutParams = FrameLayout.LayoutParams(footerWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            leftMargin = margin
            bottomMargin = footerBottom
        }
        // The transport sits 16 dp-units above the footer's top edge, so the footer must be
        // measured first.
        val transportBottom = footerBottom + footerHeight + dp(16)
        val artworkLayout: FrameLayout.LayoutParams
        if (videoAttached && uiHidden) {
            // With video and the UI hidden, the artwork is centred vertically, and horizontally in
            // compact mode.
            val side = minOf((width * 0.37f).toInt(), height - dp(130)).coerceAtLeast(dp(64))
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = if (compactWidth) (width - side) / 2 else margin
            artworkLayout.topMargin = (height - side) / 2
        } else if (videoAttached) {
            val topReserved = dp(76) + trackInfo.measuredHeight + dp(12)
            val bottomReserved = height - transportBottom - transport.measuredHeight - dp(12)
            // The dp(64) floor can make the side larger than the gap. The centring offset is then
            // clamped to 0, so the artwork starts at topReserved and overlaps the transport rather
            // than moving above it.
            val side = minOf((width * 0.35f).toInt(), (bottomReserved - topReserved).coerceAtLeast(dp(64)))
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = if (compactWidth) (width - side) / 2 else margin
            artworkLayout.topMargin = topReserved + (bottomReserved - topReserved - side).coerceAtLeast(0) / 2
        } else if (compactWidth) {
            val topReserved = dp(80) + dp(28) + trackInfo.measuredHeight
            val bottomReserved = height - transportBottom - transport.measuredHeight
            val side = minOf(width - margin * 2, (bottomReserved - topReserved).coerceAtLeast(dp(48)))
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = (width - side) / 2
            artworkLayout.topMargin = dp(80) + (bottomReserved - topReserved - side).coerceAtLeast(0) / 2
        } else {
            // The audio landscape artwork is a square as wide as the footer, so the two line up in
            // one left column.
            val side = footerWidth
            artworkLayout = FrameLayout.LayoutParams(side, side)
            artworkLayout.leftMargin = margin
            artworkLayout.topMargin = (height - side) / 2
        }
        if (videoAttached) {
            videoFrame.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            trackInfo.layoutParams = FrameLayout.LayoutParams(width - contentLeft - margin, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = contentLeft
                topMargin = dp(76)
            }
            transport.layoutParams = FrameLayout.LayoutParams(transportWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = dp(8)
                bottomMargin = transportBottom
            }
        } else if (audioLandscape) {
            // Without video, the video frame takes the artwork square; with video it fills the
            // screen.
            videoFrame.layoutParams = artworkLayout
            trackInfo.layoutParams = FrameLayout.LayoutParams(width - contentLeft - margin, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = contentLeft
                topMargin = artworkLayout.topMargin
            }
            transport.layoutParams = FrameLayout.LayoutParams(transportWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = contentLeft
                // Aligns the transport's bottom edge with the artwork's bottom edge.
                bottomMargin = height - artworkLayout.topMargin - artworkLayout.height
            }
        } else {
            videoFrame.layoutParams = artworkLayout
            trackInfo.layoutParams = FrameLayout.LayoutParams(width - contentLeft - margin, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = contentLeft
                topMargin = artworkLayout.topMargin + artworkLayout.height + dp(28)
            }
            transport.layoutParams = FrameLayout.LayoutParams(transportWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                leftMargin = dp(8)
                bottomMargin = transportBottom
            }
        }
        objectScene.setShowBackdrop(!videoAttached)
        // The object scene covers exactly the artwork square.
        objectScene.layoutParams = FrameLayout.LayoutParams(artworkLayout.width, artworkLayout.height).apply {
            leftMargin = artworkLayout.leftMargin
            topMargin = artworkLayout.topMargin
        }
        objectScene.invalidate()
        sourceRow.layoutParams = FrameLayout.LayoutParams(width - margin * 2, dp(56), Gravity.BOTTOM).apply {
            leftMargin = margin
            bottomMargin = dp(12)
        }
        // Runs last so the video is fitted to the final frame params; without a controller it uses
        // VideoSize.UNKNOWN.
        fitVideo(controller?.videoSize ?: VideoSize.UNKNOWN)
    }
}
