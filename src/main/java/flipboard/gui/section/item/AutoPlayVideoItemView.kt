/*
 * Shows a looping ad video card inside a carousel and switches between autoplay and a tap-to-play
 * button based on VideoPlaybackResolver.isFlipTvEligible(). bind resets the view for a new
 * FeedItem, loads the URL when autoplay is allowed, subscribes to the video's state stream to
 * drive the spinner and play button, and adds an optional CarouselItemView overlay.
 * setCarouselPageActive then plays or pauses as the page comes and goes. Loop and watch-time
 * metrics go to AdManager whenever the page turns inactive and when a hold ends while the view is
 * visible, and playback positions feed quartile tracking.
 */
package flipboard.gui.section.item

import ads.AdHelper
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.VideoPlaybackResolver
import lifecycle.ActiveStateSink
import observers.EmptyObserver
import res.R
import app.feed.CrashReporter
import app.feed.HoldDurationTracker
import oh.VastExtractor

class AutoPlayVideoItemView(context: Context) : FrameLayout(context), CarouselPage,
        ItemView,
        HoldDurationTracker.HoldListener,
        ActiveStateSink {
    private val videoView: FLFlippableVideoView by bindView(this, R.id.autoplay_video_view)
    private val videoFrame: FrameLayout by bindView(this, R.id.autoplay_video_frame)
    private val progressBar: ProgressBar by bindView(this, R.id.autoplay_video_progress)
    private val playButton: View by bindView(this, R.id.autoplay_video_play_button)
    private lateinit var feedItem: FeedItem
    /**
     * Created with this view as its HoldListener, so its callbacks arrive in onHoldStarted and
     * onHoldEnded below; setAutoPlayEnabled is the only place its active state is set.
     */
    private val playbackHelper = HoldDurationTracker(this)
    /**
     * Views that bind adds into videoFrame (here only the overlay) are tracked so the next bind
     * removes exactly those and leaves the layout's own children in place.
     */
    private val addedViews = mutableListOf<View>()
    /**
     * Shared by every onDurationChanged call as firedQuartileMetrics, so marks the tracker makes
     * in it persist between calls for the life of this view.
     */
    private val flags = BooleanArray(5)

    /**
     * Set only when bind adds an overlay; bind clears it first so an earlier item's overlay stops
     * receiving page-active updates.
     */
    private var overlayView: CarouselItemView? = null

    private var videoStateObserver: EmptyObserver<FLFlippableVideoView.VideoStateMessage>? = null

    override fun getItem(): FeedItem = feedItem
    override fun getView(): AutoPlayVideoItemView = this

    init {
        LayoutInflater.from(context).inflate(R.layout.autoplay_video_item_view, this)
        playButton.setOnClickListener { v: View -> onPlayButtonClick(v) }
    }

    /**
     * Tap-to-play path: bind only sets the URL for autoplay-eligible items, so the URL is set here
     * right before play().
     */
    private fun onPlayButtonClick(v: View) {
        playButton.visibility = View.GONE
        videoView.setVideoUrl(item.customizerVideoUrl)
        videoView.play()
    }

    /**
     * Both metrics are optional and handled independently. Loops logs loopCount + 1 and then
     * resets the counter, so a loopCount of 2 reports 3 and the next report starts from zero.
     * Watch time is logged only above 1, so 0 or 1 is dropped.
     */
    private fun reportVideoMetrics() {
        item.metricValues?.loops?.let {
            val loopCount = (videoView.loopCount + 1).toLong()
            AdManager.logAdMetricForAd(it, loopCount, item.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        item.metricValues?.playback_duration?.let {
            val playbackDuration = videoView.getTotalWatchedTime()
            if (playbackDuration > 1L) {
                AdManager.logAdMetricForAd(it, playbackDuration, item.flintAd, false, null, false)
            }
        }
    }

    private fun onVideoFrameClick(_item: FeedItem, v: View) {
        AdManager.logAdClick(_item.clickValue, _item.clickTrackingUrls, _item.flintAd, false)
    }

    /**
     * Receives the current position from the video view; each call checks it against the VAST
     * tracking events parsed from the item, with video events and pings both off.
     */
    private fun onDurationChanged(position: Int) {
        val metricValues = item.metricValues
        AdHelper.trackQuartileMetrics(
                position = position,
                adMetricValues = metricValues,
                trackings = VastExtractor.getTrackingEvents(item.VAST),
                firedQuartileMetrics = flags,
                trackVideoEvents = false,
                trackVideoPing = false)
    }

    /**
     * Returns its argument unchanged.
     */
    fun setAutoPlayEnabled(enabled: Boolean): Boolean {
        playbackHelper.setActive(enabled)
        return enabled
    }

    override fun onHoldEnded(duration: Long) {
        if (this.visibility == View.VISIBLE) {
            // Only report video metrics result if the View is actually visible to the user
            reportVideoMetrics()
        }
    }

    override fun onHoldStarted() {
    }

    override fun setCarouselPageActive(active: Boolean) {
        val eligibleForAutoPlay = VideoPlaybackResolver.isFlipTvEligible()
        videoView.setPageActive(active)
        videoView.setAutoPlay(eligibleForAutoPlay)
        // Autoplay case: the play button stays hidden and page activity alone starts or pauses
        // playback. In both branches an inactive page pauses and reports, so leaving the page
        // flushes loops and watch time.
        if (eligibleForAutoPlay) {
            playButton.visibility = View.GONE
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        } else {
            // Without autoplay an active page only offers the play button; playback waits for
            // onPlayButtonClick.
            if (active) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportVideoMetrics()
            }
        }
        overlayView?.setCarouselPageActive(active)
    }

    override fun bind(section: Section?, sectionForShare: Section, item: FeedItem) {
        feedItem = item
        // Without this, rebinding a reused view would stack overlays from earlier items.
        addedViews.forEach { videoFrame.removeView(it) }
        addedViews.clear()
        overlayView = null
        // Items that are not eligible get their URL later, from onPlayButtonClick.
        if (VideoPlaybackResolver.isFlipTvEligible()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.setLooping(true)
        // Muted unless the render hints set autoplayWithoutSound to false; a missing hint also
        // mutes.
        videoView.setMuted(feedItem.itemRenderHints?.autoplayWithoutSound ?: true)
        // Only items with videoInfo log clicks on the frame; otherwise the frame is made
        // non-clickable.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener { v: View -> onVideoFrameClick(item, v) }
        } else {
            videoFrame.isClickable = false
        }
        // Only the latest bind's observer stays subscribed.
        videoStateObserver?.dispose()
        videoStateObserver = videoView.getVideoStateObservable().subscribeWith(object : EmptyObserver<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.state) {
                    FLFlippableVideoView.VideoState.Stopped,
                    FLFlippableVideoView.VideoState.Prepared,
                    FLFlippableVideoView.VideoState.Buffered,
                    FLFlippableVideoView.VideoState.Playing -> progressBar.visibility = View.GONE
                    // The spinner stays hidden while the play button shows, so the two never
                    // overlap during buffering.
                    FLFlippableVideoView.VideoState.Buffering,
                    FLFlippableVideoView.VideoState.Preparing -> if (playButton.visibility != View.VISIBLE) progressBar.visibility = View.VISIBLE
                    // Any pause, including one from leaving the page, brings the play button back.
                    FLFlippableVideoView.VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }

                    FLFlippableVideoView.VideoState.Error -> CrashReporter.logNonFatal(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })
        videoView.setDurationCallback { position: Int -> onDurationChanged(position) }
        // The overlay is a CarouselItemView bound to the same item at index 0, placed over the
        // video inside videoFrame.
        if (item.overlayCustomizations?.isNotEmpty() == true) {
            val overlay = CarouselItemView(context)
            overlay.setIndex(0)
            overlay.bind(section, sectionForShare, item)
            videoFrame.addView(overlay)
            addedViews += overlay
            overlayView = overlay
        }
    }

    /**
     * Ignored; this view wires its own listeners on the play button and the video frame.
     */
    override fun setClickListener(id: Int, onClickListener: OnClickListener) {
    }

    /**
     * Applies no padding and always reports true.
     */
    fun setContentTopPadding(topPadding: Int): Boolean {
        return true
    }

    fun isFullBleed() = true
}
