/*
 * Renders a promoted video ad card in one of two modes: VAST ads, chosen when the bound item
 * carries VAST data, and plain promoted videos. bind stores the item, fills texts and colors and
 * prepares a verification session; onMeasure then resolves the video URL and orientation, installs
 * click handlers and sizes the children, and onLayout places them in one of five arrangements. The
 * hold callbacks driven by the HoldDurationTracker start the verification session, count ad
 * tracker events for this ad and log loop, watch-time and view metrics when the hold ends. A video
 * state subscription made in onFinishInflate switches the progress bar, play button, footer and
 * fallback image. Because the URL and click handlers are only set during measurement, bind must
 * come before the first measure for them to exist.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import ads.AdHelper
import disposables.Disposable
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkOnline
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import observers.EmptyObserver
import res.R
import state.ActiveStateSink
import oh.VastExtractor
import oh.VideoSession
import ui.ColorFilterUtil
import ui.ViewUtils
import app.feed.CrashReporter
import app.feed.HoldDurationTracker
import app.feed.VideoLauncherUtil
import util.bindToView
import util.getFlipboardActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * isPlayable and isPlayingAt always report false, and setClickListener ignores its arguments, so
 * the card handles its own taps.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ItemLayout(context, attrs, defStyle), ItemView, ActiveStateSink, FlipmagDetailView.ItemMarker, HoldDurationTracker.HoldListener {
    private val promotedLabel: FLTextView by bindView(this, R.id.item_promoted_label)
    private val videoFrame: FrameLayout by bindView(this, R.id.video_view_frame)
    private val videoText: LinearLayout by bindView(this, R.id.promoted_video_text)
    private val playButton: ImageView by bindView(this, R.id.promoted_video_play_button)
    private val videoView: FLFlippableVideoView by bindView(this, R.id.ad_video_view)
    private val progressBar: ProgressBar by bindView(this, R.id.video_progress_bar)
    private val fallbackImage: FLMediaView by bindView(this, R.id.video_fallback_image_view)
    val title: FLTextView by bindView(this, R.id.ad_video_title)
    val description: FLTextView by bindView(this, R.id.ad_video_detail)
    private val callToActionView: FLTextView by bindView(this, R.id.ad_video_call_to_action)
    private val vastCallToActionButton: TextView by bindView(this, R.id.vast_call_to_action)
    private val vastLabel: TextView by bindView(this, R.id.vast_action_label)
    private val captionTextView: TextView by bindView(this, R.id.vast_caption)
    private val vastFooterLayout: View by bindView(this, R.id.vast_footer_layout)
    /**
     * Receives this view as its listener; setActive forwards the page-aware active state to it,
     * and onHoldStarted and onHoldEnded are this view's HoldListener callbacks.
     */
    private val impressionTracker = HoldDurationTracker(this as HoldDurationTracker.HoldListener)
    /**
     * Five flags shared with the quartile tracking and the full-screen player; they are replaced
     * by the array the player returns under "video_fired_imp".
     */
    private var firedImpressions: BooleanArray = BooleanArray(5)
    /**
     * Counts tracker events equal to this item's flintAd during one hold; reset in onHoldStarted
     * and read in onHoldEnded.
     */
    private var adEventCount = AtomicInteger(0)
    private var isCurrentPage = true
    /**
     * Pending playback position; -1 means none. A value above 0 is applied once when the video
     * reaches Prepared and then reset to -1.
     */
    private var seekPosition = -1
    /**
     * Once buffering reports 100 percent, the verification session is told the media is loaded;
     * attached to the video view in bind.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            verificationSession?.loadMedia(true)
        }
    }
    /**
     * Subscription made in onHoldStarted; onHoldEnded disposes it and clears the field.
     */
    private var updateDisposable: Disposable? = null
    /**
     * Only written by setActive, which stores the last effective active state.
     */
    private var wasPlaying = false
    private var verificationSession: VideoSession? = null
    var feedItem: FeedItem? = null
    var section: Section? = null
    private var videoInfo: FeedItem.VideoInfo? = null
    /**
     * Set in bind from whether the item has VAST data; nearly every method branches on it.
     */
    private var isVastAd = false
    private var blend = false
    /**
     * Computed in onMeasure; applyColors and applyVastColors read whatever the last measure left
     * here.
     */
    private var isVertical = false
    /**
     * Assigned only in onMeasure, from the VAST media file or the poster image's video URL.
     */
    private var videoUrl: String? = null

    override fun getItem(): FeedItem? {
        return feedItem
    }

    /**
     * The first section argument is not used; the second is stored as this card's section.
     */
    override fun bind(section: Section?, sect: Section, item: FeedItem) {
        this.section = sect
        feedItem = item
        videoInfo = item.videoInfo
        // Must be set before bindTexts and initVerification, which both branch on it.
        isVastAd = feedItem?.VAST != null
        applyColors()
        if (isVastAd) {
            // The VAST footer stays hidden until a Playing, Paused or Stopped state, or the
            // fallback image, makes it visible again.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // Falls back to the default promoted-by string when the item has no reason text.
            promotedLabel.text = item.reason?.text ?: context.getString(R.string.flint_promoted_by)
        }
        bindTexts()
        // An item without verification scripts gets no session, not the previous item's.
        verificationSession = null
        initVerification()
        videoView.setOnBufferingUpdateListener(bufferingListener)
        tag = item
    }

    /**
     * Returns without creating a session when there is no item, no flintAd or no verification
     * scripts. The session is attached to the video view for VAST ads and to the whole card
     * otherwise. onHoldEnded calls it again to create a fresh session for the next hold of a
     * non-VAST ad.
     */
    fun initVerification() {
        val currentItem = getItem() ?: return
        val flintAd = currentItem.flintAd ?: return
        val scripts = flintAd.vendor_verification_scripts ?: return
        val sessionParent = if (isVastAd) videoView else this
        verificationSession = VideoSession.create(sessionParent, context, scripts)
    }

    override fun setActive(active: Boolean): Boolean {
        // Active only when the caller says so and this is the current page; e.g. active=true with
        // isCurrentPage=false gives false and an inactive tracker.
        val shouldBeActive = active && isCurrentPage
        impressionTracker.setActive(shouldBeActive)
        if (wasPlaying != shouldBeActive) {
            wasPlaying = shouldBeActive
        }
        return shouldBeActive
    }

    override fun onHoldStarted() {
        // Non-VAST ads record their impression on the session here; VAST ads only start it.
        verificationSession?.start()
        if (!isVastAd) {
            verificationSession?.trackImpression()
        }
        adEventCount.set(0)
        // Events for other ads are ignored; only those equal to this item's flintAd raise the
        // count.
        updateDisposable = AdManager.adTracker.events().doOnNext {
            if (it == feedItem?.flintAd) {
                adEventCount.incrementAndGet()
            }
        }.subscribe()
    }

    override fun onHoldEnded(holdDuration: Long) {
        // The loop metric is only logged while the video view is shown, not the fallback image. It
        // reports loopCount + 1, e.g. 2 completed loops log 3, and the loop count is then reset
        // for the next hold.
        if (videoInfo?.metric_values?.loops != null && videoView.visibility == View.VISIBLE) {
            AdManager.logAdMetricForAd(videoInfo?.metric_values?.loops, (videoView.loopCount + 1).toLong(), getItem()?.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        if (isVastAd) {
            videoInfo?.metric_values?.playback_duration?.let {
                // VAST watch time is only logged when the total exceeds 1.
                videoView.totalWatchedTime.takeIf { watchTime -> watchTime > 1 }?.let { watchTime ->
                    AdManager.logAdMetricForAd(it, watchTime, getItem()?.flintAd, false, null, false)
                }
            }
        }

        feedItem?.adMetricValues?.viewed?.let {
            // The event count is passed only when non-zero; a hold with no matching tracker events
            // sends null.
            AdManager.logAdMetricWithInteger(it, holdDuration, null, adEventCount.get().takeIf { count -> count != 0 }, false)
        }
        updateDisposable?.dispose()
        updateDisposable = null
        // Non-VAST sessions end with each hold and are recreated straight away; a VAST session is
        // finished only in onDetachedFromWindow.
        if (!isVastAd) {
            verificationSession?.finish()
            initVerification()
        }
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // videoUrl is only assigned in onMeasure, so an attach that precedes the first measure
        // makes no subscription. Otherwise playback resumes each time the network reports online,
        // for as long as bindToView keeps the subscription tied to this view.
        if (videoUrl != null) {
            FlipboardManager.instance.networkManager.stateObservable.filter { it is NetworkOnline }.bindToView(this).subscribe {
                videoView.resume()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Only VAST sessions end on detach; non-VAST sessions end in onHoldEnded.
        if (isVastAd) {
            verificationSession?.finish()
        }
        super.onDetachedFromWindow()
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()
        // No item is bound yet, so this applies the default colors: the grayish_blue attribute for
        // text, and black unless blend is set.
        applyColors()
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        videoView.videoStateObservable.doOnNext {
            when (it.state) {
                // Every settled playback state hides the progress bar and applies the mode's
                // footer and play button visibility.
                FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped -> updatePlaybackViews()
                FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = View.VISIBLE
                FLFlippableVideoView.VideoState.Prepared -> {
                    // Only positive positions seek, so both 0 and the -1 marker start from the
                    // beginning.
                    if (seekPosition > 0) {
                        videoView.seekTo(seekPosition)
                        seekPosition = -1
                    }
                }
                FLFlippableVideoView.VideoState.Error -> {
                    CrashReporter.logNonFatal(IllegalStateException("Error playing video"))
                    // Without a poster image the error is only logged and the video view stays in
                    // place.
                    if (feedItem?.posterImage != null) {
                        showFallbackImage()
                    }
                }
                else -> {
                }
            }
        }.subscribe(EmptyObserver())
    }

    @SuppressLint("DrawAllocation")
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val minHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        val vastVideo: MediaFile? = getVastVideo(feedItem)
        // URL, orientation, crop mode, click listeners and VAST colors are refreshed only when the
        // incoming size differs from the last measured size; the first nonzero measure always
        // differs from 0.
        if (minWidth != measuredWidth || minHeight != measuredHeight) {
            isVertical = isVerticalVideo(vastVideo, minWidth, minHeight)
            videoUrl = resolveVideoUrl(vastVideo)
            // The crop rule is inverted between modes: VAST crops vertical videos, while plain
            // videos crop the ones that are not vertical.
            videoView.isCropToFit = if (isVastAd) isVertical else !isVertical
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.video_scrim_background)
            }
            videoUrl?.let {
                videoView.videoUrl = it
            } ?: run {
                CrashReporter.logNonFatal(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }
            // Both read isVertical and videoUrl, so they must follow the lines above.
            bindClickListeners()
            applyVastColors()
        }
        // The label and footer are measured with the parent's specs first so that their heights
        // can be subtracted from the space left for the video.
        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        var headerHeight = minHeight - vastFooterLayout.measuredHeight
        if (isVastAd) {
            // The title is only shown as the label when there is enough vertical room for it
            if ((headerHeight - promotedLabel.measuredHeight) * 1.6 > minHeight && feedItem?.title != null) {
                promotedLabel.text = feedItem?.title
            } else {
                promotedLabel.visibility = View.GONE
            }
        }
        if (promotedLabel.visibility != View.GONE) {
            headerHeight -= promotedLabel.measuredHeight
        }
        var useLargeTextPadding = false
        val videoHeight: Int
        // 80% of the header height; only the non-VAST branch keeps this value.
        var videoWidth = (headerHeight * 0.8).toInt()
        // The branches are checked in order, so blend applies to both modes unless the video is
        // vertical, and the aspect-ratio rule applies only to VAST ads that are neither vertical
        // nor blended.
        when {
            isVertical -> {
                videoWidth = minWidth
                videoHeight = minHeight
            }
            blend -> {
                videoWidth = minWidth
                videoHeight = headerHeight
            }
            !isVastAd -> {
                // A plain video is square. With headerHeight 500 the width is 400, and a 1080 px
                // card keeps 400x400 with large text padding; a 360 px card uses 360x360.
                useLargeTextPadding = minWidth > videoWidth
                if (!useLargeTextPadding) {
                    videoWidth = minWidth
                }
                videoHeight = videoWidth
            }
            else -> {
                videoWidth = minWidth
                // Without a VAST media file the video is treated as square. A 1920x1080 file in a
                // 1080 px card gives aspect 1.78 and height 607, capped at headerHeight.
                val aspectRatio = if (vastVideo == null) 1.0f else vastVideo.width.toFloat() / vastVideo.height.toFloat()
                videoHeight = Math.min((minWidth / aspectRatio).toInt(), headerHeight)
            }
        }
        // This only measures anything for non-VAST ads, which is where videoText gets its measured
        // height.
        applyTextPadding(useLargeTextPadding, widthMeasureSpec, headerHeight)

        val widthSpec: Int = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY)
        val heightSpec: Int
        // When a non-vertical video, label and text would not fit, the large padding is forced and
        // the video takes the header height minus the re-measured text and the footer height; e.g.
        // 750 - 120 - 0 = 630.
        heightSpec = if (!isVertical && minHeight <= videoHeight + promotedLabel.measuredHeight + videoText.measuredHeight) {
            applyTextPadding(true, widthMeasureSpec, headerHeight)
            View.MeasureSpec.makeMeasureSpec(headerHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight, View.MeasureSpec.EXACTLY)
        } else {
            View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
        }

        measureChildView(videoFrame, widthSpec, heightSpec)
        // The card always takes the full size it was offered; only the video frame is sized from
        // the computed values.
        setMeasuredDimension(minWidth, minHeight)
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val layoutLeft = paddingLeft
        val layoutRight = width - paddingRight
        val height = bottom - top
        if (isVastAd) {
            if (isVertical) {
                // Vertical VAST: the frame starts at the top across the full width, and the footer
                // is anchored to the bottom padding on top of it.
                ItemLayout.layoutBottom(vastFooterLayout, height - paddingBottom, layoutLeft, layoutRight, Gravity.CENTER_VERTICAL)
                ItemLayout.layoutTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else if (blend) {
                val padding = resources.getDimensionPixelSize(R.dimen.item_vertical_padding)
                val verticalPadding = resources.getDimensionPixelSize(R.dimen.vast_ad_vertical_padding)
                // Blended VAST ads set their own padding and the footer's top padding during
                // layout.
                setPadding(padding, verticalPadding, padding, verticalPadding)
                vastFooterLayout.setPadding(0, padding, 0, 0)
                var totalHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                if (promotedLabel.visibility != View.GONE) {
                    totalHeight += promotedLabel.measuredHeight
                }
                // The label, video and footer stack is centered vertically; e.g. height 1000 with
                // a 700 px stack starts at 150. Each layoutTop result is added to the running top
                // to place the next child below it.
                val bottomHeader = (height - totalHeight) / 2
                val bottomLabel = bottomHeader + ItemLayout.layoutTop(promotedLabel, bottomHeader, 0, width, Gravity.CENTER_VERTICAL)
                val bottomVideoFrame = bottomLabel + ItemLayout.layoutTop(videoFrame, bottomLabel, 0, width, Gravity.CENTER)
                ItemLayout.layoutTop(vastFooterLayout, bottomVideoFrame, 0, width, Gravity.CENTER)
            } else {
                val bottomFrame = (height - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                ItemLayout.layoutTop(videoFrame, bottomFrame, 0, width, Gravity.CENTER)
                // The footer is moved up by half the gap between the measured and scaled video
                // heights; e.g. 600 and 400 put it 100 px above the frame's bottom edge.
                val footerTop = bottomFrame + videoView.measuredHeight - (videoView.measuredHeight - videoView.scaledHeight) / 2
                ItemLayout.layoutTop(vastFooterLayout, footerTop, 0, width, Gravity.CENTER)
            }
        } else {
            ItemLayout.layoutTop(promotedLabel, 0, layoutLeft, layoutRight, Gravity.NO_GRAVITY)
            if (isVertical) {
                // Vertical plain video: the text block ends above a reserved call-to-action
                // height, and the frame fills from the top behind it.
                ItemLayout.layoutBottom(videoText, height - resources.getDimensionPixelSize(R.dimen.vast_call_to_action_height), layoutLeft, layoutRight, Gravity.CENTER_VERTICAL)
                ItemLayout.layoutTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // The text goes below the label and video frame, including margins, and the frame
                // sits directly under the label's laid-out bottom.
                val nextBottom = ItemLayout.heightWithMargins(promotedLabel) + ItemLayout.heightWithMargins(videoFrame)
                ItemLayout.layoutTop(videoText, nextBottom, layoutLeft, layoutRight, Gravity.CENTER_VERTICAL)
                ItemLayout.layoutTop(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
            }
        }
    }

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        // Stored only; it affects the next setActive call and does not change the tracker by
        // itself.
        this.isCurrentPage = isCurrentPage
    }

    fun setBlend(blend: Boolean) {
        // Colors are updated immediately, but the size branches in onMeasure only see the new
        // value on the next measure.
        this.blend = blend
        applyColors()
    }

    override fun isPlayingAt(xOnScreen: Int): Boolean {
        return false
    }

    override val isPlayable: Boolean
        get() = false

    override fun getView(): VideoAdItemView {
        return this
    }

    override fun setClickListener(viewId: Int, onClickListener: View.OnClickListener) {
        // Do nothing
    }

    private fun getVastVideo(item: FeedItem?): MediaFile? {
        // Takes the media files of the first creative's linear part; a null item or any missing
        // level passes null to selectLargestMp4.
        return VastExtractor.selectLargestMp4(item?.VAST?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles)
    }

    private fun resolveVideoUrl(vastVideo: MediaFile?): String? {
        // The VAST media file wins; otherwise the poster image's video URL is used, and null when
        // neither exists.
        return vastVideo?.uri ?: getItem()?.posterImage?.videoURL
    }

    private fun isVerticalVideo(vastVideo: MediaFile?, width: Int, height: Int): Boolean {
        // With a VAST file and no blend, the video is vertical if it is taller than wide, or if
        // its height/width ratio is within 0.2 of the view's. Example: a 1920x1080 file gives
        // 0.5625, and a 1080x600 view gives 0.556, so the result is true. With a VAST file and
        // blend, the run block yields Unit, so the elvis branch is skipped and the result is
        // false. Without a VAST file, only videoInfo.vertical == true returns true.
        vastVideo?.run {
            if (!blend) {
                val videoAspect = this.height.toFloat() / this.width.toFloat()
                val viewAspect = height.toFloat() / width.toFloat()
                return videoAspect > 1 || Math.abs(viewAspect - videoAspect) < 0.2f
            }
        } ?: videoInfo?.vertical?.let {
            if (it) return true
        }

        return false
    }

    private fun applyTextPadding(shouldApplyLargeTextPadding: Boolean, widthMeasureSpec: Int, height: Int) {
        // VAST ads skip all of this, leaving videoText unmeasured here.
        if (!isVastAd) {
            val visibleTitlePadding = if (shouldApplyLargeTextPadding) R.dimen.ad_video_title_padding_large_text else R.dimen.ad_video_title_padding
            val visibleDetailPadding = if (shouldApplyLargeTextPadding) R.dimen.ad_video_detail_padding_large_text else R.dimen.ad_video_detail_padding
            val resources = resources
            val videoTitleHeight = resources.getDimensionPixelSize(if (shouldApplyLargeTextPadding) R.dimen.promoted_video_text_vertical_padding_large_text else R.dimen.promoted_video_text_vertical_padding)
            val videoTextHeight = resources.getDimensionPixelSize(visibleTitlePadding)
            val videoDetailHeight = resources.getDimensionPixelSize(visibleDetailPadding)
            val videoHorizontalPadding = resources.getDimensionPixelSize(if (shouldApplyLargeTextPadding) R.dimen.promoted_video_text_horizontal_padding_large_text else R.dimen.promoted_video_text_horizontal_padding)
            title.updateTextSize(TypedValue.COMPLEX_UNIT_PX, videoTitleHeight)
            description.updateTextSize(TypedValue.COMPLEX_UNIT_PX, videoTextHeight)
            callToActionView.updateTextSize(TypedValue.COMPLEX_UNIT_PX, videoTextHeight)
            videoText.setPadding(
                videoHorizontalPadding,
                videoDetailHeight,
                videoHorizontalPadding,
                videoDetailHeight
            )
            // The height is passed as UNSPECIFIED, so videoText reports the height its content
            // needs rather than a height it was given.
            measureChildView(videoText,
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.UNSPECIFIED
                    ))
        }
    }

    private fun applyVastColors() {
        // Only blended, non-vertical cards are recolored; other cases keep whatever colors the
        // views already have.
        if (blend && !isVertical) {
            val buttonColor = ViewUtils.resolveColor(context, R.attr.cms_black)
            vastCallToActionButton.setTextColor(buttonColor)
            vastCallToActionButton.setBackgroundResource(R.drawable.inline_video_label_background)
            vastLabel.setTextColor(ViewUtils.resolveColor(context, R.attr.cms_black))
            captionTextView.setTextColor(ViewUtils.resolveColor(context, R.attr.grayish_blue))
        }
    }

    private fun bindClickListeners() {
        // Only a VAST ad with a URL gets the expand-to-player behavior; a VAST ad without a URL
        // falls into the click-out branch below.
        if (isVastAd && videoUrl != null) {
            setOnClickListener {
                FlipboardManager.instance.networkManager.isConnected.apply {
                    if (this) {
                        with (videoView) {
                            pause()
                            // A position within 500 of the end counts as finished; e.g. duration
                            // 30000 at 29700 launches from -1, the start.
                            val isFinished = videoView.duration - videoView.currentPosition < 500
                            this@VideoAdItemView.seekPosition = if (videoView.duration > 0 && !isFinished) videoView.currentPosition else -1
                            VideoLauncherUtil.launchVideo(
                                    this@VideoAdItemView.getFlipboardActivity(),
                                    this@VideoAdItemView,
                                    feedItem,
                                this@VideoAdItemView.videoUrl,
                                videoInfo?.metric_values,
                                isVertical,
                                this@VideoAdItemView.seekPosition,
                                    firedImpressions,
                                section) { intent: Intent? ->
                                intent?.run {
                                    // The player's result restores the fired flags and the resume
                                    // position. Bundle.getInt gives 0 for a missing key, which the
                                    // Prepared handler treats as no seek.
                                    extras?.let {
                                        it.getBooleanArray("video_fired_imp")?.let { firedImpressions ->
                                            this@VideoAdItemView.firedImpressions = firedImpressions
                                        }
                                        this@VideoAdItemView.seekPosition = it.getInt("vast_seek_to")
                                    }
                                }
                            }
                        }
                        AdHelper.onAdTapToExpand(
                            feedItem?.adMetricValues,
                            feedItem?.flintAd,
                            verificationSession,
                            VastExtractor.getTrackingEvents(feedItem?.VAST),
                            false
                        )
                    } else {
                        // Offline taps only show a toast; no pause or launch happens.
                        Toast.makeText(context, R.string.connect_to_the_internet, Toast.LENGTH_SHORT).show()
                    }
                }

            }
            // Each progress value feeds the quartile tracking, and at 100 the play button is shown
            // on the UI thread.
            videoView.setDurationCallback {
                AdHelper.trackQuartileMetrics(feedItem,
                        it,
                        videoInfo?.metric_values,
                        verificationSession,
                        videoView.duration.toFloat(),
                        context, VastExtractor.getTrackingEvents(feedItem?.VAST),
                        firedImpressions,
                        false,
                        false)
                if (it == 100) {
                    FlipboardManager.instance.runOnUiThread {
                        playButton.visibility = View.VISIBLE
                    }
                }
            }
            // Tapping play hides the button and resumes the inline video.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.resume()
            }
        } else {
            // Plain videos expand only from the video frame, always from the start (-1); the
            // launch needs videoInfo, but the expand is logged either way.
            videoUrl?.let { url ->
                videoFrame.setOnClickListener {
                    // The ad expands to the full-screen player from the start; nothing it reports
                    // back is needed here.
                    videoInfo?.let {
                        VideoLauncherUtil.launchVideo(getFlipboardActivity(), this@VideoAdItemView, feedItem, url,
                            it.metric_values, isVertical, -1, firedImpressions,
                            section) { }
                    }
                    AdHelper.onAdTapToExpand(feedItem?.adMetricValues,
                            feedItem?.flintAd,
                            trackVideoEvents = false)
                }
            }
            // One listener serves both the card and the text block: it logs the click and opens
            // the item's source URL through the ad manager.
            View.OnClickListener {
                AdManager.logAdClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd, false)
                AdManager.handleAdClick(this@VideoAdItemView.getFlipboardActivity(), section, feedItem?.flintAd, feedItem?.sourceURL)
            }.let {
                setOnClickListener(it)
                videoText.setOnClickListener(it)
            }
        }
    }

    private fun bindTexts() {
        feedItem?.run {
            if (isVastAd) {
                // VAST videos play once so that progress can reach 100 and bring up the play
                // button.
                videoView.setLooping(false)
                ViewUtils.setText(vastLabel, reason?.text)
                ViewUtils.setText(captionTextView, this.caption)
                val videoCallToAction = cta_text
                        ?: callToActionText
                ViewUtils.setText(vastCallToActionButton, videoCallToAction)
                vastCallToActionButton.setOnClickListener {
                    // The position is stored so that the next Prepared state resumes there; an
                    // unknown duration stores -1.
                    seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                    // VAST clicks use the click tracking URLs and click-through URL from the VAST
                    // data instead of the item's own fields.
                    AdManager.logAdClick(feedItem?.clickValue, VastExtractor.getClickTrackingUrls(feedItem?.VAST), feedItem?.flintAd, false)
                    AdManager.handleAdClick(this@VideoAdItemView.getFlipboardActivity(), this@VideoAdItemView.section, feedItem?.flintAd, VastExtractor.getClickThroughUrl(feedItem?.VAST))
                }
            } else {
                // The receiver is qualified because FeedItem also has title and description.
                this@VideoAdItemView.title.text = this.title
                this@VideoAdItemView.description.text = this.description
                val videoCallToAction = cta_text
                        ?: callToActionText
                ViewUtils.setText(callToActionView, videoCallToAction)
            }
        }
    }

    /**
     * Blended, non-vertical cards use fixed theme colors and the bold typeface. Other cards parse
     * the item's own text and background colors, falling back to grayish_blue and black, and use
     * the bold serif typeface. It is called from onFinishInflate, bind and setBlend.
     */
    private fun applyColors() {
        @ColorInt val textColor: Int
        @ColorInt val cardBackgroundColor: Int
        if (blend && !isVertical) {
            textColor = ViewUtils.resolveColor(context, R.attr.grayish_blue)
            cardBackgroundColor = ViewUtils.resolveColor(context, R.attr.hotpink)
            title.typeface = FlipboardManager.instance.boldTypeface
        } else {
            val defaultTextColor = feedItem?.textColor?.let { ColorFilterUtil.parseColor(it) }
                    ?: ViewUtils.resolveColor(context, R.attr.grayish_blue)
            textColor = defaultTextColor
            cardBackgroundColor = feedItem?.backgroundColor?.let { ColorFilterUtil.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.boldSerifTypeface
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(cardBackgroundColor)
        videoView.setBackgroundColor(cardBackgroundColor)
        setBackgroundColor(cardBackgroundColor)
    }

    private fun showFallbackImage() {
        // Loads the poster's medium image; it is also reached from onMeasure when the URL is null,
        // even without a poster.
        ImageManager.with(context)
            .load(feedItem?.posterImage?.mediumURL)
            .into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        // Same visibility split as updatePlaybackViews, so the fallback image looks like a settled
        // player.
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    private fun updatePlaybackViews() {
        // VAST ads show their footer without the play button; plain videos hide the footer and
        // show the play button.
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }
}
