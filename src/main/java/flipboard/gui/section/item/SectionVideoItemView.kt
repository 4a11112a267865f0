/*
 * Renders one video FeedItem as a carousel page with a video view or a preview image plus play
 * button, a title, publisher attribution and an action bar. bind must run before measuring or
 * tryAutoPlay, since both read the lateinit feedItem. At bind time allowAutoPlay decides whether
 * the video view and progress bar or the thumbnail and play button are shown, and a subscription
 * to the video's state stream toggles the progress bar afterwards. onMeasure fits the video to the
 * item's aspect ratio within the height left after the top offset and action bar, and drops the
 * title and attribution when they no longer fit. onLayout then centers that block vertically.
 * setCarouselPageActive starts or pauses playback as the page gains or loses focus, but only while
 * auto-play is allowed.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.feed.CrashReporter

import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.State
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.FLMediaView
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.lazyViewDimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.VideoPlaybackResolver

import observers.EmptyObserver

import resources.ColorRes
import resources.DimenRes
import resources.IdRes
import resources.LayoutRes

import state.ActiveStateSink

import utilities.getColorCompat
import utilities.setTextOrGone

class SectionVideoItemView(context: Context) : ItemLayout(context), CarouselPage, ItemView, ActiveStateSink {
    private val videoView: FLFlippableVideoView by bindView(IdRes.video_item_video)
    private val titleTextView: TextView by bindView(IdRes.video_item_title)
    private val publisherAttributionView: AttributionPublisher by bindView(IdRes.video_item_publisher)
    private val previewImageView: FLMediaView by bindView(IdRes.video_item_preview)
    private val progressBar: ProgressBar by bindView(IdRes.video_item_progress)
    private val playButton: ImageView by bindView(IdRes.video_item_play_button)
    private val itemActionBar: ItemActionBar by bindView(IdRes.video_item_action_bar)
    /**
     * Applied as uniform padding in bind, and only on tablets.
     */
    private val itemSpace: Int by lazyViewDimen(DimenRes.item_space)

    /**
     * Reading this before the first bind throws UninitializedPropertyAccessException.
     */
    lateinit private var feedItem: FeedItem
    /**
     * True only when the local flag is set and the playback resolver reports eligibility; the
     * setter stores just the flag, so assigning true does not make the getter true.
     */
    var allowAutoPlay: Boolean
        get() = allowAutoPlayEnabled && VideoPlaybackResolver.isFlipTvEligible()
        set(value) { allowAutoPlayEnabled = value }
    var sectionViewUsageTracker: SectionViewTracker? = null
    override fun getItem(): FeedItem? = feedItem
    override fun getView(): SectionVideoItemView = this

    val isVideoItem: Boolean get() = true
    /**
     * Extra space above the content, added in both onMeasure and onLayout; setting it does not
     * request a new layout.
     */
    private var topOffset: Int = 0
    private var allowAutoPlayEnabled: Boolean = true
    /**
     * Held so a rebind can dispose the previous subscription before making a new one.
     */
    private var videoStateObserver: EmptyObserver<VideoStateMessage>? = null

    init {
        LayoutInflater.from(getContext()).inflate(LayoutRes.section_item_video, this)
        // Taps on the play button are routed to this view's own click handling.
        playButton.setOnClickListener { performClick() }
    }

    /**
     * Only index 0 is wired, to the action bar's view at that index; other indexes are ignored.
     */
    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
        if (index == 0) {
            itemActionBar.getActionView(index)?.setOnClickListener(onClickListener)
        }
    }

    fun setTopOffset(offset: Int): Boolean {
        topOffset = offset
        return true
    }

    /**
     * Turns auto-play on only for items outside a storyboard group and only while allowAutoPlay
     * holds; it never turns it off and returns its argument unchanged.
     */
    fun tryAutoPlay(autoPlay: Boolean): Boolean {
        val parentGroup = feedItem.parentGroup
        if (parentGroup == null || !parentGroup.isStoryBoard) {
            // not in a story board
            if (allowAutoPlay) {
                videoView.setAutoPlay(true)
            }
        }
        return autoPlay
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        feedItem = item

        if (FlipboardManager.instance.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)
        titleTextView.setTextOrGone(item.title)
        publisherAttributionView.bind(section, item)

        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val thumbnailUrl = item.getAvailableImage()
        // The placeholder color is set first, so the preview area stays colored even when the item
        // has no image.
        previewImageView.setBackgroundColor(context.getColorCompat(ColorRes.image_placeholder))
        if (thumbnailUrl != null) ImageManager.with(context).placeholder(ColorRes.image_placeholder).load(thumbnailUrl).into(previewImageView)

        // only show video view and progress when item should auto play
        // in other states, show thumbnail and play button
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE

        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL; the URL is only set when
            // auto-play is allowed.
            var videoUrl = item.videoClipURL
            if (videoUrl == null) {
                videoUrl = item.h264URL
            }
            videoView.setVideoUrl(videoUrl)
        }
        videoView.setAutoPrepare(false)

        // Only the latest bind's observer stays subscribed.
        videoStateObserver?.dispose()
        // Playing, paused, stopped and buffered states hide the progress bar, preparing and
        // buffering show it, an error is logged as non-fatal, and other states are ignored.
        videoStateObserver = videoView.videoStateObservable.subscribeWith(object : EmptyObserver<VideoStateMessage>() {
            override fun onNext(videoStateMessage: VideoStateMessage) {
                when (videoStateMessage.state) {
                    State.Playing, State.Paused, State.Stopped, State.Buffered -> progressBar.visibility = View.GONE
                    State.Preparing, State.Buffering -> progressBar.visibility = View.VISIBLE
                    State.Error -> CrashReporter.logNonFatal(IllegalStateException("Error playing video"))
                    else -> Unit
                }
            }
        })

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddedWidth = right - left - paddingRight
        val paddedHeight = bottom - top - paddingBottom
        var y = paddingTop + topOffset
        // bottomY marks where the action bar starts, so the content is centered in the space above
        // it.
        val bottomY = paddedHeight - itemActionBar.layoutBottom(paddedHeight, paddingLeft, paddedWidth, Gravity.CENTER)

        // Only one of the video and preview is visible, so the taller of the two reserves the
        // video slot.
        val videoHeight = Math.max(videoView.heightWithMargins(), previewImageView.heightWithMargins())
        val straightenedContentHeight = videoHeight + titleTextView.maxHeight + publisherAttributionView.heightWithMargins()
        // center the video, title and attribution block between the top offset and the action bar
        y += (bottomY - y) / 2 - straightenedContentHeight / 2
        previewImageView.layoutTop(y, paddingLeft, paddedWidth, Gravity.CENTER)
        videoView.layoutTop(y, paddingLeft, paddedWidth, Gravity.CENTER)
        // The progress bar and play button are centered over the video slot, whichever of video or
        // preview is showing.
        progressBar.layoutCenter(paddingLeft, y, paddedWidth, y + videoHeight)
        playButton.layoutCenter(paddingLeft, y, paddedWidth, y + videoHeight)
        y += videoHeight
        // layoutTop's return value advances y, so the attribution sits directly under the title.
        y += titleTextView.layoutTop(y, paddingLeft, paddedWidth, Gravity.START)

        publisherAttributionView.layoutTop(y, paddingLeft, paddedWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val paddedWidth = width - paddingLeft - paddingRight
        val paddedHeight = height - paddingTop - paddingBottom
        var verticalOffset = topOffset

        progressBar.measureChildView(widthMeasureSpec, heightMeasureSpec)
        playButton.measureChildView(widthMeasureSpec, heightMeasureSpec)
        itemActionBar.measureChildView(widthMeasureSpec, heightMeasureSpec)
        // The action bar is measured first so its height is counted before the video takes space.
        verticalOffset += itemActionBar.heightWithMargins()

        // fall back to 16:9 when the item has no dimensions
        val ratio = if (feedItem.getWidth() != 0) {
            if (feedItem.getHeight() != 0) {
                feedItem.getWidth() / feedItem.getHeight().toDouble()
            } else {
                16.0 / 9.0
            }
        } else {
            16.0 / 9.0
        }

        var measuredVideoWidth = paddedWidth
        // For example, a padded width of 1080 at 16:9 gives a height of 607; if only 500 is
        // available, the height becomes 500 and the width becomes 888.
        var measuredVideoHeight = (measuredVideoWidth / ratio).toInt()
        val availableVideoHeight = paddedHeight - verticalOffset
        if (measuredVideoHeight > availableVideoHeight) {
            measuredVideoHeight = availableVideoHeight
            measuredVideoWidth = (measuredVideoHeight * ratio).toInt()
        }
        videoView.measureChildView(
                MeasureSpec.makeMeasureSpec(measuredVideoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredVideoHeight, MeasureSpec.EXACTLY))

        // The preview gets exactly the video's size so switching between them does not change the
        // layout.
        previewImageView.measureChildView(
                MeasureSpec.makeMeasureSpec(measuredVideoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredVideoHeight, MeasureSpec.EXACTLY))


        verticalOffset += measuredVideoHeight

        // Both are reset to VISIBLE on every pass so that hiding them in an earlier, tighter pass
        // does not persist.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // The title is measured only when space remains. If it overflows, the title and
        // attribution are both hidden; if only the attribution overflows, just that is hidden.
        if (verticalOffset < paddedHeight) {
            titleTextView.measureChildView(widthMeasureSpec, heightMeasureSpec)
            verticalOffset += titleTextView.heightWithMargins()
            if (verticalOffset > paddedHeight) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                publisherAttributionView.measureChildView(widthMeasureSpec, heightMeasureSpec)
                verticalOffset += publisherAttributionView.heightWithMargins()
                if (verticalOffset > paddedHeight) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The page-active state always reaches the video view, while auto-play, start and pause change
     * only when auto-play is allowed.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.startPlayback()
            } else {
                videoView.pausePlayback()
            }
        }
    }
}
