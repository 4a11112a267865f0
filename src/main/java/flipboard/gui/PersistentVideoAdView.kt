/*
 * A feed cell that plays a VAST video ad and, as a collapse fraction runs from 0 to 1, shrinks
 * into a compact bar with a dismiss button. Its lateinit ad, section, URL and manager fields are
 * set only in bindAd, so the click, progress and hold callbacks need a prior bind that got that
 * far. onMeasure derives collapseDistance, and onLayout stores full-collapse offsets that
 * onCollapseProgress scales by the fraction. Player callbacks update the progress bar and quartile
 * tracking, and reaching 100 dismisses the floater. Active-state changes pause or resume playback
 * and feed the hold tracker, whose start and end log the impression and viewed time.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerView

import ads.AdHelper

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigHolder
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

import core.R
import extensions.ViewUtils
import state.ActiveStateSink
import app.feed.ActivityUtils
import app.feed.HoldDurationTracker
import app.feed.VideoLauncherUtil

import oh.VideoSession
import oh.VastExtractor

import kotlin.math.roundToInt

class PersistentVideoAdView(context: Context, layoutResId: Int) : ItemLayout(context), ActiveStateSink, HoldDurationTracker.HoldListener, ViewProvider<PersistentVideoAdView> {

    /**
     * Gap used in the collapsed arrangement: above the shrunken video and below the progress bar,
     * CTA and overflow at the bottom edge.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.persistent_video_ad_spacing)
    private val videoPlayerView: PlayerView
    private val playButton: View
    private val loadingIndicator: View
    private val videoComponent: VideoComponent
    private val videoContainer: FrameLayout
    private val progressBar: FLProgressBar
    private val captionView: TextView
    private val labelView: TextView
    private val ctaView: TextView
    private val overflowView: View
    private val dismissView: View

    private val viewabilityTracker: HoldDurationTracker
    /**
     * Last collapse fraction applied, so repeated identical values skip all view updates.
     */
    private var lastTransition: Float = 0.0f

    /**
     * The label, CTA, overflow, video and progress offsets below are full-collapse targets written
     * by onLayout and multiplied by the fraction in onCollapseProgress.
     */
    private var labelTranslationX: Float = 0.0f
    private var labelTranslationY: Float = 0.0f
    private var labelScale: Float = 0.0f

    private var ctaTranslationY: Float = 0.0f

    private var overflowTranslationY: Float = 0.0f

    /**
     * Height the cell loses when fully collapsed, recomputed on every onMeasure and reported
     * through getCollapseDistance.
     */
    private var collapsible: Boolean = false
    private var collapseDistance: Int = 0

    private var videoTranslationY: Float = 0.0f
    private var progressTranslationY: Float = 0.0f

    private lateinit var section: Section
    private lateinit var adItem: FeedItem
    private lateinit var videoUrl: String

    private lateinit var adManager: FeedAdManager

    private var onFloaterDismissListener: FloaterDismissListener? = null
    /**
     * Shared with AdHelper quartile tracking and the fullscreen launcher, whose result may replace
     * the whole array.
     */
    private lateinit var firedQuartileMetrics: BooleanArray

    private val adReportEnabled: Boolean
    /**
     * Exists only while verification scripts are present and the impression is unlogged; it is
     * finished and cleared when a hold ends.
     */
    private var adSession: VideoSession? = null

    private val selfView: PersistentVideoAdView
    private val playerListener: VideoComponent.PlayerCallbacks
    /**
     * Last progress value seen, used to drop duplicate callbacks; bindAd resets it to 0.
     */
    private var currentProgress = 0.0f

    init {
        // Inflating into this view is what lets the findViewById calls below resolve.
        LayoutInflater.from(context).inflate(layoutResId, this)

        val padding = resources.getDimensionPixelSize(R.dimen.persistent_video_ad_padding)
        setPadding(0, padding, 0, padding)
        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundColor))

        this.videoPlayerView = findViewById(R.id.persistent_video_ad_video_player_view)
        this.playButton = findViewById(R.id.persistent_video_ad_video_play_button)
        this.loadingIndicator = findViewById(R.id.persistent_video_ad_video_loading_indicator)
        this.videoComponent = VideoComponent(videoPlayerView, loadingIndicator, playButton)

        videoContainer = findViewById<FrameLayout>(R.id.persistent_video_ad_video_container).apply {
            setOnClickListener { onVideoContainerClick(this) }
        }
        this.progressBar = findViewById(R.id.persistent_video_ad_progress)
        this.captionView = findViewById(R.id.persistent_video_ad_caption)

        this.labelView = findViewById(R.id.persistent_video_ad_label)

        ctaView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply {
            setOnClickListener { onCtaClick(selfView, this) }
        }

        this.overflowView = findViewById(R.id.persistent_video_ad_overflow)
        overflowView.setOnClickListener { onOverflowClick(it, selfView) }

        // Hidden until the last tenth of the collapse, where onCollapseProgress fades it in.
        dismissView = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
            visibility = View.INVISIBLE
            alpha = 0.0f
            setOnClickListener { onDismissClick(selfView) }
        }

        viewabilityTracker = HoldDurationTracker(this)

        // Scale stays 1 until the first layout works out whether the label must shrink.
        labelScale = 1.0f

        adReportEnabled = !ConfigHolder.getConfig().disableAdReportButton
        selfView = this

        playerListener = object : VideoComponent.PlayerCallbacks {
            override fun onBufferingComplete() {
                // Media loading is reported to the verification session only once buffering has
                // finished.
                adSession?.loadMedia(true)
            }

            override fun onPlayStateChanged(isPlaying: Boolean) {
            }

            override fun onProgress(progress: Float, position: Long) {
                // Only a changed value updates the bar and runs quartile tracking; the tracker
                // gets progress truncated to an Int and the position as a Float.
                if (currentProgress != progress) {
                    currentProgress = progress
                    post { updateProgress(progress) }

                    AdHelper.trackQuartileMetrics(adItem, progress.toInt(), adItem.videoInfo?.metric_values, adSession, position.toFloat(),
                            context, VastExtractor.getTracking(adItem.VAST), firedQuartileMetrics, false, adManager.fromBriefing, collapsible)
                }
            }

            override fun onSessionEnded(position: Long, duration: Int) {
                adItem.videoInfo?.metric_values?.playback_duration?.let {
                    // Sessions ending at position 0 or 1 log no playback duration.
                    if (position > 1) {
                        AdManager.logAdMetricForAd(it, position, adItem.flintAd, false, false, adManager.fromBriefing)
                    }
                }
            }
        }
    }

    private fun updateProgress(progress: Float) {
        progressBar.setProgress(progress)
        // Exact equality: only a value of precisely 100 notifies the listener with the ad position
        // and tells the manager the ad is gone.
        if (progress == 100f) {
            adItem.flintAd?.position?.let {
                onFloaterDismissListener?.onDismiss(it)
            }
            adManager.notifyAdDismissed()
        }
    }

    private fun onCtaClick(persistentView: PersistentVideoAdView, cta: TextView) {
        videoComponent.pausePlayback()
        // The click is logged before handleAdClick receives the VAST click-through target.
        AdManager.logAdClick(persistentView.adItem.clickValue, VastExtractor.getClickTracking(persistentView.adItem.VAST), persistentView.adItem.flintAd, true)
        val activity = ActivityUtils.getFlipboardActivity(cta)
        AdManager.handleAdClick(activity, null, persistentView.adItem.flintAd, VastExtractor.getClickThrough(persistentView.adItem.VAST))
    }

    private fun onDismissClick(persistentView: PersistentVideoAdView) {
        persistentView.adItem.flintAd?.let { persistentView.onFloaterDismissListener?.onDismiss(it.position) }
        adManager.notifyAdDismissed()
        FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_dismissed", Bundle().apply {
            // The analytics event carries the bar's progress truncated to an Int.
            putInt("progress", progressBar.progress.toInt())
        })
    }

    private fun onOverflowClick(view: View, persistentView: PersistentVideoAdView) {
        AdHelper.showReportAdDialog(ActivityUtils.getFlipboardActivity(view), persistentView.section, persistentView.adItem, view)
    }

    private fun onVideoContainerClick(videoContainer: FrameLayout) {
        // Inline playback pauses so the fullscreen player can take over from the same position.
        videoComponent.pausePlayback()

        VideoLauncherUtil.launchVideo(ActivityUtils.getFlipboardActivity(videoContainer), videoContainer, adItem, videoUrl,
                adItem.videoInfo?.metric_values, false, videoComponent.videoPosition.toInt(), firedQuartileMetrics, section) { result ->
            if (result != null && result.extras != null) {
                // A result syncs state back: the fired-quartile array, the seek position (getInt
                // yields 0 when the key is absent) and, if playback completed, a floater
                // dismissal.
                result.extras?.run {
                    getBooleanArray("video_fired_imp")?.let {
                        firedQuartileMetrics = it
                    }
                    videoComponent.updateVideoPosition(getInt("vast_seek_to").toLong())
                    if (getBoolean("result_data_playback_completed")) {
                        adItem.flintAd?.let { onFloaterDismissListener?.onDismiss(it.position) }
                    }
                }
            }
        }

        // Logged right after launching, without waiting for the fullscreen result.
        AdHelper.onAdTapToExpand(adItem.videoInfo?.metric_values, adItem.flintAd, adSession, VastExtractor.getTracking(adItem.VAST), adManager.fromBriefing)
    }

    fun bindAd(adManager: FeedAdManager, section: Section, ad: Ad, collapsible: Boolean = false) {
        // Clearing comes first, so a bind that returns early still leaves no stale video playing.
        videoComponent.clear()
        currentProgress = 0.0f
        // Without an item or a usable media file the bind stops here and later fields keep their
        // old or unset values.
        val adItem = ad.item ?: return
        this.adItem = adItem
        this.section = section

        // Only the first creative's linear media files are offered to selectMediaFile.
        val mediaFiles = adItem.VAST?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
        val videoUrl = VastExtractor.selectMediaFile(mediaFiles)?.uri ?: return
        this.videoUrl = videoUrl
        this.videoComponent.bind(videoUrl, playerListener)
        this.collapsible = collapsible
        this.adManager = adManager

        firedQuartileMetrics = adManager.getFiredQuartileMetrics(ad)

        val vendorVerificationScripts = adItem.flintAd?.vendor_verification_scripts
        val isImpressionLogged = adItem.flintAd?.impressionLogged ?: false
        // A verification session is created only for ads with vendor scripts whose impression is
        // not yet logged.
        adSession = if (vendorVerificationScripts != null && !isImpressionLogged)
            VideoSession.create(videoPlayerView, context, vendorVerificationScripts)
        else null

        ViewUtils.setTextOrGone(captionView, adItem.caption)

        // cta_text wins; callToActionText is the fallback, and the view is gone if both are null.
        ViewUtils.setTextOrGone(ctaView, adItem.cta_text ?: adItem.callToActionText)
        overflowView.visibility = if (adReportEnabled) View.VISIBLE else View.GONE
    }

    override fun getCollapseDistance(): Int {
        return collapseDistance
    }

    override fun onCollapseProgress(yPercent: Float) {
        if (lastTransition == yPercent) return

        lastTransition = yPercent

        // Scale runs linearly from 1 to 0.5, e.g. a fraction of 0.5 gives 0.75; videoAlpha stops
        // changing past 0.1 and dismissAlpha stays at its 0.9 value below 0.9.
        val anchorPoint = 0.1f

        val videoAlpha = 1.0F - ViewUtils.normalize(yPercent.coerceAtMost(anchorPoint), 0.0f, anchorPoint)
        val dismissAlpha = ViewUtils.normalize(yPercent.coerceAtLeast(0.9F), 0.9F, 1.0F)
        val persistentScale = 1.0F - 0.5F * yPercent

        // Label, CTA and overflow fade out with the video in the first tenth, stay invisible in
        // the middle, and fade in with the dismiss button in the last tenth.
        val labelAlpha = when {
            0.0F <= yPercent && yPercent <= anchorPoint -> videoAlpha
            0.9F <= yPercent && yPercent <= 1.0F -> dismissAlpha
            else -> 0.0F
        }

        with(videoContainer) {
            scaleX = persistentScale
            scaleY = persistentScale
            translationY = videoTranslationY * yPercent
        }

        with(progressBar) {
            scaleX = persistentScale
            translationY = progressTranslationY * yPercent
        }

        // Views that bindAd set to GONE are left untouched, so an empty caption, label or CTA
        // never reappears.
        if (captionView.visibility != View.GONE) {
            with(captionView) {
                alpha = videoAlpha
                visibility = if (alpha == 0.0f) View.INVISIBLE else View.VISIBLE
            }
        }

        if (labelView.visibility != View.GONE) {
            with(labelView) {
                // The label jumps to its collapsed spot at the halfway mark, while its alpha is 0
                // and the jump cannot be seen.
                translationX = if (yPercent <= 0.5f) 0.0f else labelTranslationX
                translationY = if (yPercent <= 0.5f) 0.0f else labelTranslationY
                scaleX = if (yPercent <= 0.5f) 1.0f else labelScale
                scaleY = if (yPercent <= 0.5f) 1.0f else labelScale
                alpha = labelAlpha
            }
        }

        if (ctaView.visibility != View.GONE) {
            with(ctaView) {
                translationY = ctaTranslationY * yPercent
                alpha = labelAlpha
                visibility = if (alpha == 0.0f) View.INVISIBLE else View.VISIBLE
            }
        }

        // The overflow is gated on the config flag because bindAd hides it with that same flag.
        if (adReportEnabled) {
            with(overflowView) {
                translationY = overflowTranslationY * yPercent
                alpha = labelAlpha
                visibility = if (alpha == 0.0f) View.INVISIBLE else View.VISIBLE
            }
        }

        with(dismissView) {
            alpha = dismissAlpha
            visibility = if (alpha == 0.0f) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onActiveStateChanged(isActive: Boolean): Boolean {
        if (isActive) {
            videoComponent.resume()
        } else {
            videoComponent.pausePlayback()
        }

        // The tracker was built with this view as its HoldListener, so active changes here lead to
        // the onHoldStarted and onHoldEnded calls below.
        viewabilityTracker.setActive(isActive)

        // The incoming state is returned unchanged.
        return isActive
    }

    override fun onHoldEnded(duration: Long) {
        adItem.adMetricValues?.viewed?.let {
            AdManager.logAdMetricWithInteger(it, duration, null, null, adManager.fromBriefing)
        }

        adSession?.finish()
        // Once cleared, later holds track nothing on a session until the next bind creates one.
        adSession = null
    }

    override fun onHoldStarted() {
        adItem.flintAd?.let {
            // A pending impression is signalled only while it is unlogged, but the session records
            // an impression on every hold start.
            if (!it.impressionLogged) {
                FeedAdManager.notifyImpressionPending()
            }
            adSession?.trackImpression()
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Coordinates are local to this view: the cell spans 0 to width and 0 to height.
        val cellPaddingLeft = paddingLeft
        val cellRight = right - left
        val cellLeft = 0
        val cellBottom = bottom - top
        val cellTop = 0

        val availableRight = cellRight - cellLeft - paddingRight
        val availableBottom = cellBottom - cellTop - paddingBottom
        var currentY = cellTop + paddingTop

        // Layout video, progress and caption
        currentY += ItemLayout.layoutFromTop(videoContainer, currentY, cellPaddingLeft, availableRight, Gravity.CENTER_HORIZONTAL)
        currentY += ItemLayout.layoutFromTop(progressBar, currentY, cellPaddingLeft, availableRight, Gravity.CENTER_HORIZONTAL)
        currentY += ItemLayout.layoutFromTop(captionView, currentY, cellPaddingLeft, availableRight, Gravity.LEFT)

        // Layout label, cta, overflow
        val labelBaseline = currentY
        ItemLayout.layoutFromLeft(labelView, cellPaddingLeft, currentY, availableBottom, Gravity.CENTER_VERTICAL)

        // The overflow sits at the right edge, the CTA directly to its left.
        val rightAlignedX = availableRight - ItemLayout.layoutFromRight(overflowView, availableRight, labelBaseline, availableBottom, Gravity.CENTER_VERTICAL)
        ItemLayout.layoutFromRight(ctaView, rightAlignedX, currentY, availableBottom, Gravity.CENTER_VERTICAL)

        // The dismiss button sits on the right, centered in the row the label moves to when collapsed.
        val dismissColumnHeight = Math.max(labelView.measuredHeight, dismissView.measuredHeight)
        // E.g. label 40 px and dismiss 24 px give a 40 px row, so the dismiss button sits 8 px
        // below collapseDistance.
        val dismissViewY = collapseDistance + (dismissColumnHeight - dismissView.measuredHeight) / 2
        ItemLayout.layoutFromTop(dismissView, dismissViewY, cellPaddingLeft, availableRight, Gravity.RIGHT)

        // Moves the video top to collapseDistance plus spacing, and the progress bar bottom to
        // spacing above the cell bottom.
        videoTranslationY = collapseDistance + spacing - videoContainer.top.toFloat()
        progressTranslationY = cellBottom - spacing - progressBar.bottom.toFloat()
        // Shifts the label so its right edge meets the dismiss button's left edge.
        labelTranslationX = dismissView.left.toFloat() - labelView.right.toFloat()
        labelTranslationY = collapseDistance + (dismissColumnHeight - labelView.height) / 2 - labelView.top.toFloat()
        // Room beside the half-size video, e.g. dismiss left 900, left 0, video 1000, spacing 20
        // gives 360; a 480 px label then scales to 0.75, and a narrower label keeps 1.
        val targetLabelWidth = dismissView.left - left - videoContainer.width * 0.5f - spacing * 2
        labelScale = if (targetLabelWidth < labelView.width) targetLabelWidth / labelView.width else 1.0f
        ctaTranslationY = cellBottom - spacing - ctaView.bottom.toFloat()
        overflowTranslationY = cellBottom - spacing - overflowView.bottom.toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val landscapeSafeWidth = availableWidth - paddingLeft - paddingRight
        var currentMeasuredHeight = 0

        (videoContainer.layoutParams as ViewGroup.MarginLayoutParams).let {
            // The video spans the padded width minus its own side margins; e.g. 1600 px gives a
            // height of 900.
            val videoWidth = landscapeSafeWidth - it.leftMargin - it.rightMargin
            // 16:9 aspect ratio
            val videoHeight = (videoWidth / 1.7777778f).roundToInt()

            videoContainer.measure(
                    View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
            )
            currentMeasuredHeight += ItemLayout.getHeightWithMargins(videoContainer)
        }

        measureChildWidth(progressBar, widthMeasureSpec, heightMeasureSpec)
        currentMeasuredHeight += ItemLayout.getHeightWithMargins(progressBar)

        measureChildWidth(captionView, widthMeasureSpec, heightMeasureSpec)
        currentMeasuredHeight += ItemLayout.getHeightWithMargins(captionView)

        measureChildWidth(ctaView, widthMeasureSpec, heightMeasureSpec)
        measureChildWidth(overflowView, widthMeasureSpec, heightMeasureSpec)
        // The label is measured with the CTA's and overflow's widths already taken out, so the
        // three fit on one row.
        measureChildWithMargins(labelView, widthMeasureSpec, ItemLayout.getWidthWithMargins(ctaView) + ItemLayout.getWidthWithMargins(overflowView), heightMeasureSpec, 0)
        // The row adds the tallest of the three views to the height.
        currentMeasuredHeight += Math.max(ItemLayout.getHeightWithMargins(ctaView), Math.max(ItemLayout.getHeightWithMargins(labelView), ItemLayout.getHeightWithMargins(overflowView)))

        // The dismiss button adds no height; it overlaps the collapsed row.
        measureChildWidth(dismissView, widthMeasureSpec, heightMeasureSpec)

        currentMeasuredHeight += paddingTop + paddingBottom
        // Full height minus the collapsed height (two spacings, half the video, the progress bar);
        // e.g. 1000 total, spacing 20, video 600, bar 8 gives 652.
        collapseDistance = currentMeasuredHeight - (spacing + (videoContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + spacing)

        // A top-left pivot makes the video shrink toward its upper-left corner, matching the
        // half-width allowance in onLayout.
        videoContainer.pivotX = 0.0f
        videoContainer.pivotY = 0.0f
        // Pivoting on the label's right edge and vertical center keeps it beside the dismiss
        // button while it scales; this reads the width from the measure just done.
        labelView.pivotX = labelView.measuredWidth.toFloat()
        labelView.pivotY = labelView.measuredHeight / 2.0f
        // Left pivot so the horizontally scaled bar stays anchored at its start.
        progressBar.pivotX = 0.0f

        setMeasuredDimension(availableWidth, currentMeasuredHeight)
    }

    /**
     * The listener is called with the ad's position on dismiss, on reaching 100 and on a completed
     * fullscreen play.
     */
    override fun setOnFloaterDismissListener(onFloaterDismissListener: FloaterDismissListener) {
        this.onFloaterDismissListener = onFloaterDismissListener
    }

    override fun getView(): PersistentVideoAdView {
        return selfView
    }
}
