/*
 * Shows one feed item as a card: title, excerpt, attribution bars, topic tag, paywall badge, and
 * either a still image or an inline video. bind fills the children and sets their first
 * visibility. onMeasure decides which attribution bar fits, picks an ImageLayout once through
 * chooseLayout, and measures the children for that layout. onLayout then places them with the
 * ItemLayout.Companion helpers in a matching order. The shared state is layout, layoutLocked,
 * topOffset, commonImageWidth and isGalleryPost. bind must succeed before the first measure,
 * because onMeasure reads feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.ItemLayout
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyViewDimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.FlipboardLog
import flipboard.util.VideoPlaybackResolver
import util.ViewUtils
import state.ActiveStateSink
import app.feed.ActivityUtils
import app.feed.SocialHelper
import uh.ColorRes
import uh.ColorRes2
import uh.DimenRes
import uh.IdRes
import uh.LayoutRes
import java.util.Locale

/**
 * One card that serves as both a feed item view and a carousel page. Its child views come from the
 * layout inflated in init, and every measure and layout decision branches on the layout property.
 */
class FeedItemView(context: Context) : ItemLayout(context), ItemView, ActiveStateSink, CarouselPage {
    /**
     * Each child is looked up by id in the layout that init inflates, so none can be used before
     * init has run.
     */
    private val topicTagView: TopicTagView by bindView(IdRes.topic_tag)
    private val paywallIndicatorView: PaywallIndicatorView by bindView(IdRes.paywall_indicator_view)
    private val playbackDurationTextView: TextView by bindView(IdRes.playback_duration_textview)
    private val titleView: FLStaticTextView by bindView(IdRes.title_view)
    private val excerptView: FLStaticTextView by bindView(IdRes.excerpt_view)
    private val publisherAttributionView: AttributionPublisher by bindView(IdRes.publisher_attribution_view)
    private val imageView: FLMediaViewGroup by bindView(IdRes.image_view)
    private val imageAttributionView: TextView by bindView(IdRes.image_attribution_textview)
    private val videoView: FLFlippableVideoView by bindView(IdRes.video_view)
    private val videoIconView: ImageView by bindView(IdRes.video_icon)
    private val itemActionBar: ItemActionBar by bindView(IdRes.item_action_bar)
    private val smallAttributionView: AttributionSmall by bindView(IdRes.small_attribution_view)
    /**
     * A single spacing value that onMeasure applies as the margin of the topic tag, paywall badge,
     * duration text and side image, depending on the layout.
     */
    private val itemSpace: Int by lazyViewDimen(DimenRes.item_space)
    /**
     * Assigned only by bind. If bind returned early on a null section or item, this stays unset,
     * and onMeasure and getItem will throw when they read it.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Extra space kept above the content in every layout except FULL_BLEED (see fullBleedOffset).
     * bind resets it to 0, so setTopOffset has to be called after each bind.
     */
    private var topOffset = 0
    /**
     * Computed in bind from the item's language. In IMAGE_RIGHT, a value of
     * View.LAYOUT_DIRECTION_RTL mirrors the side the image goes on, its margins, and the excerpt's
     * wrap corner.
     */
    private var layoutDirection = 0
    /**
     * Set by the layout setter, both when onMeasure picks a layout and when a caller assigns one.
     * No member of this class clears it, so the first layout chosen stays through later measures
     * and binds.
     */
    private var layoutLocked = false

    /**
     * Assigning a layout restyles the children for it and locks it against being chosen again in
     * onMeasure. This setter also runs inside onMeasure, so its requestLayout call and its
     * visibility checks use whatever state that measure pass has reached.
     */
    var layout: ImageLayout = ImageLayout.NO_IMAGE
        set(_layout) {
            field = _layout
            layoutLocked = true
            // In FULL_BLEED the same overlay drawable goes on both the image group and the video,
            // so whichever of the two is visible carries it. This setter never removes the overlay
            // for the other layouts.
            val fullBleed = layout === ImageLayout.FULL_BLEED
            if (fullBleed) {
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes2.full_bleed_overlay, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, ColorRes2.full_bleed_overlay, null))
            }
            excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
            // The three bars are inverted only while they are not GONE. onMeasure sets their
            // visibility before it assigns the layout, so only the bars already shown for this
            // size are restyled.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(fullBleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            titleView.setTextColor(if (fullBleed) ViewUtils.getColor(context, ColorRes2.full_bleed_title_text) else ViewUtils.getColorCompat(context, ColorRes.primary_text))
            // Clears any wrap constraint on the excerpt. Only IMAGE_RIGHT sets one, in onMeasure,
            // so that the text flows beside the image.
            if (_layout !== ImageLayout.IMAGE_RIGHT) {
                excerptView.layoutText(null, 0, 0)
            }
            // Hides whichever media view is currently active, video or image, when there is no
            // image in the layout.
            imageOrVideoView.visibility = if (_layout === ImageLayout.NO_IMAGE) View.GONE else View.VISIBLE
            paywallIndicatorView.setOverlay(fullBleed)
            requestLayout()
        }
    /**
     * canFullBleed lets chooseLayout consider FULL_BLEED. mustFullBleed forces it, unless the item
     * is a gallery post.
     */
    var canFullBleed = false
    var mustFullBleed = false
    private var isGalleryPost = false
    /**
     * An IMAGE_RIGHT image width in pixels, shared so that items look alike. When nonzero,
     * onMeasure uses it in place of the width it computes, and it stores the measured image width
     * back here.
     */
    var commonImageWidth = 0
    var canShowTopicTag = true
    /**
     * Reads true only when the stored flag is set and VideoPlaybackResolver also reports the
     * device eligible, so setting it to true alone does not turn on inline video.
     */
    var allowAutoPlay = false
        get() = field && VideoPlaybackResolver.isFlipTvEligible()

    /**
     * FULL_BLEED ignores topOffset so the image can reach the top edge. Every other layout starts
     * its content topOffset pixels down.
     */
    private val fullBleedOffset: Int
        get() = if (layout === ImageLayout.FULL_BLEED) 0 else topOffset

    /**
     * Decided by the visibility that bind gives videoView. The video is picked only when bind took
     * the inline-video path, otherwise the image group is.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    init {
        View.inflate(getContext(), LayoutRes.feed_item_view, this)
    }

    /**
     * Hides the play icon when it would cover most of the media. For example, with media measured
     * at 200x100 and an icon 170 wide, 170 > 0.8 × 200 = 160, so the icon is hidden. Both views
     * must already be measured, which is why every onMeasure branch calls this only after
     * measuring imageOrVideoView.
     */
    private fun hideLargeVideoIcon() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val w = imageOrVideoView.measuredWidth
        val h = imageOrVideoView.measuredHeight
        val iw = videoIconView.measuredWidth
        val ih = videoIconView.measuredHeight
        if (iw > 0.8f * w || ih > 0.8f * h) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * The measuredWidth and measuredHeight parameters shadow the View properties. Callers pass the
     * full width and the height left over for the title. The starting size bucket comes from the
     * card's dp size; for example, 300x400 dp starts at large, and 300x200 dp starts at medium.
     */
    private fun updateTitleTextSize(scaledWidthDp: Float, scaledHeightDp: Float, measuredWidth: Int, textLength: Int, measuredHeight: Int) {
        var titleFontSizeDimResId: Int
        if (scaledWidthDp < 230 || scaledHeightDp < 130) {
            titleFontSizeDimResId = DimenRes.title_font_size_small
        } else if (scaledHeightDp < 370) {
            titleFontSizeDimResId = DimenRes.title_font_size_medium
        } else {
            titleFontSizeDimResId = DimenRes.title_font_size_large
        }
        var titleFontSize: Int = ActivityUtils.getFlipboardActivity(this).getResources().getDimensionPixelSize(titleFontSizeDimResId)
        val lp = titleView.layoutParams as ViewGroup.MarginLayoutParams
        val width = measuredWidth - lp.leftMargin - lp.rightMargin
        // Steps the size down from large to medium to small until FLTextUtil.fitsTextLines accepts
        // it. Reaching small ends the loop whether or not the text fits, so the loop always
        // terminates.
        while (titleFontSizeDimResId != DimenRes.title_font_size_small && !FLTextUtil.fitsTextLines(1.8, width, measuredHeight, textLength, titleView.maxLines, titleFontSize, titleView.textPaint)) {
            if (titleFontSizeDimResId == DimenRes.title_font_size_large) {
                titleFontSizeDimResId = DimenRes.title_font_size_medium
            } else if (titleFontSizeDimResId == DimenRes.title_font_size_medium) {
                titleFontSizeDimResId = DimenRes.title_font_size_small
            }
            titleFontSize = ActivityUtils.getFlipboardActivity(this).getResources().getDimensionPixelSize(titleFontSizeDimResId)
        }
        // Applies the chosen dimension in raw pixels, because getDimensionPixelSize has already
        // converted it for the screen density.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityUtils.getFlipboardActivity(this).getResources().getDimensionPixelSize(titleFontSizeDimResId))
    }

    /**
     * A gallery post asks the item for up to 4 croppable images; any other item uses its single
     * available image, if it has one. An empty list leaves the image group's previous images in
     * place.
     */
    private fun updateImages() {
        val images = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            listOfNotNull(feedItem.availableImage)
        }
        if (!images.isEmpty()) {
            imageView.setImages(images, null, null)
        }
    }

    /**
     * Only action 0 is wired, to the matching view in both the action bar and the small
     * attribution. Any other action value is ignored.
     */
    override fun setClickListener(action: Int, listener: OnClickListener) {
        if (action == 0) {
            itemActionBar.getActionView(action)?.setOnClickListener(listener)
            smallAttributionView.getActionView(action)?.setOnClickListener(listener)
        }
    }

    /**
     * Stores the offset without requesting layout, so the new value takes effect on the next
     * measure. Always returns true.
     */
    fun setTopOffset(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    /**
     * Animates the badge in only when paywall is true and returns the argument unchanged. It does
     * not change the badge's visibility; bind sets that.
     */
    fun showPaywall(paywall: Boolean): Boolean {
        if (paywall) {
            paywallIndicatorView.animateIn()
        }
        return paywall
    }

    fun isFullBleed(): Boolean {
        return layout === ImageLayout.FULL_BLEED
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Binds every child from the item. A null section or item returns right away, leaving the
     * previous item and all child state untouched.
     */
    override fun bind(parentSection: Section?, section: Section?, _item: FeedItem?) {
        if (section == null || _item == null) {
            return
        }
        val item: FeedItem = _item
        feedItem = item
        // Starts each bind with no top offset, so the offset from an earlier item is not carried
        // over.
        topOffset = 0
        smallAttributionView.bind(section, item)
        // A tap on the small attribution opens the item's comments through onAttributionClick.
        smallAttributionView.setOnClickListener(OnClickListener { view -> onAttributionClick(item, section, this@FeedItemView, view) })
        itemActionBar.bind(section, item)
        publisherAttributionView.bind(section, item)
        // One direction, worked out from the item's language, goes to every text child so that
        // right-to-left items line up consistently.
        layoutDirection = FlipboardLog.getLayoutDirection(item.language)
        imageAttributionView.setLayoutDirection(layoutDirection)
        topicTagView.setLayoutDirection(layoutDirection)
        titleView.setLayoutDirection(layoutDirection)
        publisherAttributionView.setLayoutDirection(layoutDirection)
        excerptView.setLayoutDirection(layoutDirection)
        val title = item.getStrippedTitle()
        // A null or blank title hides the title view, and onMeasure then measures it at zero
        // height.
        if (title != null && !title.isBlank()) {
            titleView.setTextWithLanguage(title, item.getLanguage())
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }
        // Display the description instead of the excerpt text for section and video items.
        val excerptText: String?
        if (item.isSection || item.isVideo) {
            excerptText = item.getDescription()
        } else {
            excerptText = item.getStrippedExcerptText()
        }
        if (excerptText != null && !excerptText.isBlank()) {
            excerptView.setTextWithLanguage(excerptText, item.getLanguage())
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }
        // The topic tag shows only when canShowTopicTag is set and the topic link has a non-blank
        // title. A non-null title implies the link is non-null; the inner check is there for the
        // compiler.
        if (canShowTopicTag) {
            val topicSectionLink = item.topicSectionLink
            val topicTitle = topicSectionLink?.title
            if (topicTitle == null || topicTitle.isBlank()) {
                topicTagView.visibility = View.GONE
            } else {
                if (topicSectionLink != null) {
                    topicTagView.bind(section, item, topicSectionLink)
                }
                topicTagView.visibility = View.VISIBLE
            }
            topicTagView.setSelected(true)
        } else {
            topicTagView.visibility = View.GONE
        }
        // Ads suppress the paywall badge. The item counts as an ad if it, or its parent group,
        // carries a flintAd.
        val flintAd = item.flintAd != null || (item.parentGroup != null && item.parentGroup!!.flintAd != null)
        paywallIndicatorView.setVisibility(if (!flintAd && item.getPaywall()) View.VISIBLE else View.GONE)
        val inlineVideoItem = item.inlineH264VideoItem
        // The inline video path needs both an H.264 video item and allowAutoPlay, which also
        // requires the device check. Otherwise the item falls back to its still image.
        if (inlineVideoItem != null && allowAutoPlay) {
            imageView.setVisibility(View.GONE)
            videoView.setVisibility(View.VISIBLE)
            var videoClipURL = inlineVideoItem.videoClipURL
            // Prefers the clip URL and falls back to the full H.264 URL when there is no clip.
            if (videoClipURL == null) {
                videoClipURL = inlineVideoItem.h264URL
            }
            videoView.setVideoUrl(videoClipURL)
            // Takes the video's own size when both dimensions are nonzero, and otherwise the
            // image's original size. With neither, no size is set.
            if (inlineVideoItem.width != 0 && inlineVideoItem.height != 0) {
                videoView.setVideoSize(inlineVideoItem.width, inlineVideoItem.height)
            } else {
                val image = item.availableImage
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.setVisibility(View.GONE)
            if (item.availableImage != null) {
                imageView.setVisibility(View.VISIBLE)
                // The image credit is upper-cased in the device's default locale before it is
                // shown.
                ViewUtils.setTextOrGone(imageAttributionView, item.getImageAttribution()?.uppercase(Locale.getDefault()))
                // Calls imageView.setImages().
                updateImages()
            } else {
                imageView.setVisibility(View.GONE)
                imageAttributionView.visibility = View.GONE
            }
        }

        // Show the video icon if there are videos in this post.
        var videoItem = item.inlineH264OrYoutubeVideoItem
        // If there is no inline or YouTube video item but the item itself is a video, the item
        // supplies the duration.
        if (videoItem == null && item.isVideo) {
            videoItem = item
        }
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            val duration = videoItem.getDuration()
            // A positive duration is formatted with DateUtils.formatElapsedTime; for example, 125
            // seconds shows as 02:05. Zero or a negative value passes null.
            ViewUtils.setTextOrGone(playbackDurationTextView, if (duration > 0) DateUtils.formatElapsedTime(duration.toLong()) else null)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }
    }

    /**
     * Places the children for the layout chosen in onMeasure, relying on the margins and sizes set
     * there. attrBottom tracks how far up the bottom bars reach.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val fullBleedOffset = fullBleedOffset
        val w = r - l
        val h = b - t
        val layoutHelper = ItemLayout.Companion
        var attrBottom = h
        // onMeasure makes at most one of these two bars visible, so both are laid against the same
        // bottom edge h. The height each layoutWithin returns is subtracted to find where the
        // content above must stop.
        attrBottom -= layoutHelper.layoutWithin(smallAttributionView, h, 0, w, Gravity.CENTER)
        attrBottom -= layoutHelper.layoutWithin(itemActionBar, h, 0, w, Gravity.CENTER)
        when (layout) {
            ImageLayout.FULL_BLEED -> {
                // The media fills the whole card. The paywall badge sits at the top, and the text
                // stacks upward from the bars: the publisher and duration row first, then the
                // title, then the topic tag.
                layoutHelper.layoutFromTop(paywallIndicatorView, fullBleedOffset, 0, w, Gravity.START)
                layoutHelper.layoutBounds(imageOrVideoView, 0, fullBleedOffset, w, h)
                // layout video icon centered over the image
                layoutHelper.layoutBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutHelper.layoutWithin(publisherAttributionView, attrBottom, 0, w, Gravity.START)
                layoutHelper.layoutWithin(playbackDurationTextView, attrBottom, 0, w, Gravity.END)
                // Publisher attribution and duration share one row, so only the taller of the two
                // is taken off attrBottom.
                attrBottom -= Math.max(layoutHelper.heightWithMargins(publisherAttributionView), layoutHelper.heightWithMargins(playbackDurationTextView))
                attrBottom -= layoutHelper.layoutWithin(titleView, attrBottom, 0, w, Gravity.START)
                layoutHelper.layoutWithin(topicTagView, attrBottom, 0, w, Gravity.START)
                // The image credit is placed against the card's own bottom edge h, not against
                // attrBottom.
                layoutHelper.layoutWithin(imageAttributionView, h, 0, w, Gravity.END)
            }
            ImageLayout.IMAGE_TOP -> {
                // Stacks from the top down. Each layoutFromTop result is added to top, so the next
                // view starts below the previous one.
                var top = fullBleedOffset + layoutHelper.layoutFromTop(imageOrVideoView, fullBleedOffset, 0, w, Gravity.CENTER)
                // layout video icon centered over the image
                layoutHelper.layoutBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The topic tag and duration are laid within the image's bottom edge, so they
                // overlay the lower corners of the image instead of taking space below it.
                layoutHelper.layoutWithin(topicTagView, top, 0, w, Gravity.START)
                layoutHelper.layoutWithin(playbackDurationTextView, top, 0, w, Gravity.END)
                top = top + layoutHelper.layoutFromTop(imageAttributionView, top, 0, w, Gravity.END)
                top = top + layoutHelper.layoutFromTop(paywallIndicatorView, top, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(titleView, top, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(publisherAttributionView, top, 0, w, Gravity.START)
                layoutHelper.layoutFromTop(excerptView, top, 0, w, Gravity.START)
            }
            ImageLayout.IMAGE_RIGHT -> {
                // The topic tag, paywall badge and title take the full width. The image then sits
                // under the title, against the end edge (the start edge for right-to-left text),
                // reaching down no further than attrBottom.
                var top = fullBleedOffset + layoutHelper.layoutFromTop(topicTagView, fullBleedOffset, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(paywallIndicatorView, top, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(titleView, top, 0, w, Gravity.START)
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    layoutHelper.layoutStart(imageOrVideoView, 0, top, attrBottom, Gravity.TOP)
                } else {
                    layoutHelper.layoutEnd(imageOrVideoView, w, top, attrBottom, Gravity.TOP)
                }
                // layout duration textview over the lower end of the image
                layoutHelper.layoutWithin(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                // layout video icon centered over the image
                layoutHelper.layoutBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The image credit goes right under the image, measured from the top of the image
                // slot by the image's height with margins.
                layoutHelper.layoutFromTop(imageAttributionView, top + layoutHelper.heightWithMargins(imageOrVideoView), 0, w, Gravity.END)
                // Publisher attribution and excerpt continue from under the title beside the
                // image. Their width and wrap were constrained in onMeasure.
                top = top + layoutHelper.layoutFromTop(publisherAttributionView, top, 0, w, Gravity.START)
                layoutHelper.layoutFromTop(excerptView, top, 0, w, Gravity.START)
            }
            ImageLayout.NO_IMAGE -> {
                // A single text column: topic tag, paywall badge, title, publisher attribution,
                // then excerpt.
                var top = fullBleedOffset + layoutHelper.layoutFromTop(topicTagView, fullBleedOffset, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(paywallIndicatorView, top, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(titleView, top, 0, w, Gravity.START)
                top = top + layoutHelper.layoutFromTop(publisherAttributionView, top, 0, w, Gravity.START)
                layoutHelper.layoutFromTop(excerptView, top, 0, w, Gravity.START)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes as the card's own size whatever the spec mode. In this method, top
        // is the height used so far, not a position on screen.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        val displayMetrics = ActivityUtils.getFlipboardActivity(this).getResources().getDisplayMetrics()
        val density = displayMetrics.density
        val scaledWidthDp = w / density
        val scaledHeightDp = h / density
        val fullBleedOffset = fullBleedOffset
        // Space kept for the title under a gallery image: 100 dp converted to pixels.
        val minimumGalleryTitleHeight = (100 * density).toInt()
        val textLength = titleView.getText().length
        val image = feedItem.availableImage
        var imageW = 0
        var imageH = 0
        if (image != null) {
            imageW = image.original_width
            imageH = image.original_height
        }
        val imageMargins = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val topicTagMargins = topicTagView.layoutParams as ViewGroup.MarginLayoutParams
        val paywallMargins = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams
        val playbackDurationMargins = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams
        // Show attribution and item action bar if there's enough room.
        val showAttributionBarsForItem: Boolean
        // Both bars need more than 180 dp of height and more than 220 dp of width. Items whose
        // attribution lives in the action bar need more than 200 dp of height. For example,
        // 250x190 dp hides the bars, 250x195 dp hides them for an action-bar item, and 250x300 dp
        // shows them.
        showAttributionBarsForItem = if (scaledHeightDp <= 180 || scaledWidthDp <= 220) {
            // Never show attribution when there is not enough room
            false
        } else if (getItem().hasItemActionBarAttribution() && scaledHeightDp <= 200) {
            // Only show small attribution below 200dp
            false
        } else {
            // Show the attribution bars with enough room from 200dp.
            true
        }
        itemActionBar.visibility = if (showAttributionBarsForItem) View.VISIBLE else View.GONE
        // The small attribution is the fallback when the full bars are hidden, and it shows only
        // when it actually has attribution to display.
        smallAttributionView.visibility = if (!showAttributionBarsForItem && smallAttributionView.hasAttribution()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (showAttributionBarsForItem && publisherAttributionView.text.length > 0) View.VISIBLE else View.GONE
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = ItemLayout.Companion
        // Starts the used height with the offset plus the bottom bars, so every later height check
        // leaves room for them.
        var top = fullBleedOffset + (layoutHelper.heightWithMargins(itemActionBar) + layoutHelper.heightWithMargins(smallAttributionView))
        // Only choose the layout once.
        if (!layoutLocked) {
            // If a gallery item is too constrained, turn off the gallery mode.
            if (isGalleryPost && h - top - minimumGalleryTitleHeight < (200 * density).toInt()) {
                setIsGalleryPost(false)
                updateImages()
            }
            val maxHeight = h - top
            layout = chooseLayout(w, maxHeight, h, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }
        when (layout) {
            ImageLayout.FULL_BLEED -> {
                // Measure children from bottom to top.
                paywallMargins.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                topicTagMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                top += layoutHelper.heightWithMargins(topicTagView)
                playbackDurationMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // Measures publisher attribution in the width left beside the duration text,
                // because the two share one row in onLayout.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, layoutHelper.horizontalUsed(playbackDurationTextView), heightMeasureSpec, top)
                top += Math.max(layoutHelper.heightWithMargins(publisherAttributionView), layoutHelper.heightWithMargins(playbackDurationTextView))
                imageMargins.setMargins(0, 0, 0, 0)
                // The media is measured exactly to the whole card, behind all the text.
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
                hideLargeVideoIcon()
                // The title is sized to whatever height is left after the rows below it.
                updateTitleTextSize(scaledWidthDp, scaledHeightDp, w, textLength, h - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.IMAGE_TOP -> {
                // The order here matches the top-down stacking in onLayout. The heights of the
                // image credit, publisher attribution and paywall badge are taken before the
                // image, so the image gets only the space that is left.
                topicTagMargins.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                playbackDurationMargins.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                top = top + layoutHelper.heightWithMargins(imageAttributionView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(publisherAttributionView)
                paywallMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(paywallIndicatorView)
                imageMargins.setMargins(0, 0, 0, 0)
                // Gallery posts also hold back minimumGalleryTitleHeight, so that the title keeps
                // space under the image.
                var maxHeightForImage = h - top
                if (isGalleryPost) {
                    maxHeightForImage -= minimumGalleryTitleHeight
                }
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeightForImage, MeasureSpec.AT_MOST))
                hideLargeVideoIcon()
                top += layoutHelper.heightWithMargins(imageOrVideoView)
                updateTitleTextSize(scaledWidthDp, scaledHeightDp, w, textLength, h - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                // A title with no room at all frees the publisher attribution's height. The title
                // is measured again with that space before the excerpt is considered.
                if (titleView.getMeasuredHeight() == 0) {
                    // Hide the publisher attribution if the title is completely hidden
                    top -= layoutHelper.heightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                }
                top += layoutHelper.heightWithMargins(titleView)
                // The excerpt is measured only if more than its minimum number of lines fits in
                // the space left. Otherwise it is hidden.
                if (h - top > excerptView.getLineHeight() * excerptView.minLines) {
                    excerptView.layoutText(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            ImageLayout.IMAGE_RIGHT -> {
                topicTagMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                top = top + layoutHelper.heightWithMargins(topicTagView)
                paywallMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(paywallIndicatorView)
                updateTitleTextSize(scaledWidthDp, scaledHeightDp, w, textLength, h - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(titleView)
                // The margins mirror with direction: the gap goes on whichever side faces the
                // text, plus the top.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageMargins.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageMargins.setMargins(0, itemSpace, itemSpace, 0)
                }
                // The image gets at most half the inner width, reduced to keep the aspect ratio
                // within the height left. For example, w = 600 with 16 px of side margin gives
                // 292. For an 800x600 image with 200 px of height, 292 × 600 / 800 = 219 > 200, so
                // the width becomes 200 × 800 / 600 = 266. chooseLayout returns IMAGE_RIGHT only
                // after checking that both image dimensions are nonzero.
                var maxImageHeight = h - top - imageMargins.topMargin - imageMargins.bottomMargin
                var maxImageWidth = (w - imageMargins.leftMargin - imageMargins.rightMargin) / 2
                if (maxImageWidth * imageH / imageW > maxImageHeight) {
                    maxImageWidth = maxImageHeight * imageW / imageH
                }
                // For consistency across items, reuse the common image width.
                val commonImageWidth = commonImageWidth
                // Once one item has stored commonImageWidth, that width wins over this item's own
                // computed width.
                val desiredWidth = if (commonImageWidth != 0) commonImageWidth else maxImageWidth
                var horizontalImageMargins = 0
                // At 100 px wide or less the image and its credit are dropped, and no width is
                // held back for the text.
                horizontalImageMargins = if (desiredWidth > 100) {
                    val widthSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST)
                    measureChildWithMargins(imageAttributionView, widthSpec, 0, heightMeasureSpec, top)
                    // The image gets the exact width, and a height limited to the space left after
                    // its credit, which is measured first at the same width.
                    imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxImageHeight - layoutHelper.heightWithMargins(imageAttributionView), MeasureSpec.AT_MOST))
                    hideLargeVideoIcon()
                    val usedWidth = layoutHelper.horizontalUsed(imageOrVideoView)
                    this.commonImageWidth = imageOrVideoView.measuredWidth
                    usedWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                    0
                }
                playbackDurationMargins.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // Publisher attribution is narrowed by the width the image uses, because the two
                // sit side by side.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, horizontalImageMargins, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(publisherAttributionView)
                if (h - top > excerptView.getLineHeight() * excerptView.minLines) {
                    // Constrain excerpt text so it doesn't get placed underneath the image
                    val constraintHeight = layoutHelper.heightWithMargins(imageOrVideoView) + layoutHelper.heightWithMargins(imageAttributionView) - layoutHelper.heightWithMargins(publisherAttributionView)
                    val excerptMargins = excerptView.layoutParams as MarginLayoutParams
                    val constraintWidth = w - horizontalImageMargins - excerptMargins.leftMargin - excerptMargins.rightMargin
                    // The image, and so the excerpt's constraint, is on the left for right-to-left text.
                    excerptView.layoutText(if (layoutDirection == View.LAYOUT_DIRECTION_RTL) FLStaticTextView.Alignment.TOP_LEFT else FLStaticTextView.Alignment.TOP_RIGHT, constraintWidth, constraintHeight)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            ImageLayout.NO_IMAGE -> {
                // There is no media in this layout, so the play icon and duration are hidden
                // whatever bind set.
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(publisherAttributionView)
                updateTitleTextSize(scaledWidthDp, scaledHeightDp, w, textLength, h - top)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(titleView)
                paywallMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, top)
                top += layoutHelper.heightWithMargins(paywallIndicatorView)
                // The topic tag's height is counted separately, so it can be added only if it
                // fits, and taken back later to make room for the excerpt.
                var bottomPadding = 0
                topicTagMargins.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                bottomPadding += layoutHelper.heightWithMargins(topicTagView)
                // only show if it fits
                if (top + bottomPadding > h) {
                    // give up and hide it
                    topicTagView.visibility = View.GONE
                } else {
                    top += bottomPadding
                }
                val remainingHeight = h - top
                // For example, with a line height of 40 and minLines 2 the threshold is 80. If 60
                // px remain and the tag uses 40, then 100 > 80, so the tag is hidden and the
                // excerpt is measured in the freed space.
                if (remainingHeight > excerptView.getLineHeight() * excerptView.minLines) {
                    excerptView.layoutText(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                } else {
                    // check if removing topic view helps
                    val threshold = (excerptView.getLineHeight() * excerptView.minLines).toFloat()
                    if (topicTagView.visibility == View.VISIBLE && remainingHeight + bottomPadding > threshold) {
                        // give up and hide it
                        topicTagView.visibility = View.GONE
                        top -= bottomPadding
                        excerptView.layoutText(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, top)
                    } else {
                        excerptView.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun getView(): FeedItemView {
        return this
    }

    /**
     * Must be set before the first measure, because onMeasure and chooseLayout read it when they
     * choose the layout and images. onMeasure can also turn it off.
     */
    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * Video is played or paused only when it is visible and allowAutoPlay still holds. The image
     * group, when visible, is told the page's active state separately.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        if (imageView.visibility == VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * The arrangement onMeasure and onLayout switch on. chooseLayout returns it, or a caller
     * assigns it through the layout setter.
     */
    enum class ImageLayout {
        /**
         * There is no image.
         */
        NO_IMAGE,

        /**
         * Image on the side (right-to-left locale supported).
         */
        IMAGE_RIGHT,

        /**
         * Image above the text.
         */
        IMAGE_TOP,

        /**
         * Image bleeding into the edges of the container.
         */
        FULL_BLEED
    }

    companion object {
        /**
         * The checks run in a fixed order: a null item gives NO_IMAGE, a gallery post gives
         * IMAGE_TOP, and mustFullBleed gives FULL_BLEED. These first cases do not look at whether
         * an image exists. Sizes are taken in pixels and compared in dp, using the app's display
         * density.
         */
        fun chooseLayout(w: Int, maxContentHeight: Int, h: Int, item: FeedItem?, mustFullBleed: Boolean, canFullBleed: Boolean, isGalleryPost: Boolean): ImageLayout {
            if (item == null) {
                return ImageLayout.NO_IMAGE
            }

            val scale = FlipboardManager.instance.resources.displayMetrics.density
            val wdp = (w / scale).toInt()
            val maxContentHeightDp = (maxContentHeight / scale).toInt()

            if (isGalleryPost) {
                return ImageLayout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return ImageLayout.FULL_BLEED
            }
            val image = item.availableImage ?: return ImageLayout.NO_IMAGE

            // Areas under 21000 dp² get no image. For example, 150x140 dp equals 21000, so the
            // checks go on; 140x140 dp gives 19600, which returns NO_IMAGE.
            if (w == 0 || maxContentHeight == 0 || wdp * maxContentHeightDp < 21000) {
                return ImageLayout.NO_IMAGE
            }

            var imageW = image.original_width
            var imageH = image.original_height
            if (imageW == 0 || imageH == 0) {
                // Unknown image size: return no image to avoid an invalid layout.
                return ImageLayout.NO_IMAGE
            }

            val hdp = (h / scale).toInt()
            // The image height scaled to the card width. For example, a 1000x500 image at w = 1080
            // px and density 3 gives 540 px, which is 180 dp. hasWideImage compares the image's
            // pixel width with wdp / 1.3: here 1000 > 360 / 1.3 ≈ 277.
            val scaledHeightPx = imageH / imageW.toFloat() * w
            val scaledHeight = scaledHeightPx / scale
            val hasWideImage = imageW > wdp / 1.3

            if (canFullBleed) {
                // Full bleed needs the scaled image to cover more than 70% of the card's height.
                // For example, 180 dp on a 600 dp card gives 0.3, so there is no full bleed. A
                // graphic image also qualifies only if the item has an inline H.264 video.
                val bleedFactor = scaledHeight / hdp
                if (bleedFactor > 0.7 && hasWideImage) {
                    // For graphic images, only use full bleed if we have a video inside.
                    var imageIsGraphic = image.isGraphic()
                    if (imageIsGraphic && item.inlineH264VideoItem == null) {
                        // Do not use a full bleed image.
                    } else {
                        return ImageLayout.FULL_BLEED
                    }
                }
            }

            // space (in dp) left below the image after placing it at the top:
            val spaceAround = ((maxContentHeight - scaledHeightPx) / scale).toInt()

            // Despite its name, this holds the stripped title text. Its length adds 40 dp of
            // estimated text height above 3 characters and another 40 above 30, for 0, 40 or 80 dp
            // in all.
            val titleLength = item.strippedTitle
            var textHeightEstimate = 0
            if (titleLength != null) {
                if (titleLength.length > 3) {
                    // just enough for a one-line title:
                    textHeightEstimate += 40
                }
                if (titleLength.length > 30) {
                    // probably two lines
                    textHeightEstimate += 40
                }
            }
            // IMAGE_TOP needs room for the estimated title plus an image wider than tall and wide
            // enough. For example, 320 > 80 with a 1000x500 image qualifies.
            if (spaceAround > textHeightEstimate && imageW > imageH && hasWideImage) {
                return ImageLayout.IMAGE_TOP
            }

            // Below 180 dp of content height the side layout is skipped. It is also skipped when
            // the image is too tall: for example, a 500x1000 image with 300 dp of content in 360
            // dp of width gives 300 × 0.5 / 360 ≈ 0.42 ≤ 0.5, so the result is NO_IMAGE.
            val isLandscape = maxContentHeightDp < 180
            val isTooTallTaperedPillarBox = (maxContentHeightDp * (imageW / imageH.toFloat()) / wdp <= .5f)
            if (!isLandscape && !isTooTallTaperedPillarBox) {
                return ImageLayout.IMAGE_RIGHT
            }

            return ImageLayout.NO_IMAGE
        }

        /**
         * Opens the comments screen for the item from the activity that hosts the card, tagged
         * with the "layout_button" source.
         */
        private fun onAttributionClick(item: FeedItem, section: Section, actionBar: FeedItemView, view: View) {
            val activity = ActivityUtils.getFlipboardActivity(actionBar)
            SocialHelper.openComments(item, section, activity, "layout_button", false)
        }
    }
}
