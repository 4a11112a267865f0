/*
 * Shows one carousel card for a feed item, with a title, an excerpt, an image or an autoplaying
 * video, a video duration label, an attribution row, a paywall badge and a section actions button.
 * bind fills the children from the item and its section. onMeasure then picks FULL_BLEED or
 * IMAGE_TOP from the card width, calls setLayout to restyle and re-margin the children, and
 * measures them in an order that depends on the mode. onLayout places them by the layoutMode that
 * the last measure stored. setLayout reads the lateinit item and mainSection, and onMeasure reads
 * mainSection, so a bind with non-null arguments must run before the first measure or Kotlin
 * throws on the uninitialized property.
 */
package flipboard.gui.section.item

import ads.MagazineActions
import ads.SectionActions
import ads.TopicCustomizeSheet
import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import app.feed.ActivityUtils
import app.feed.SocialHelper
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.ItemLayout
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyViewDimen
import flipboard.gui.section.AttributionSmall
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.VideoPlaybackResolver
import res.AttrRes
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import rx.EmptyObserver
import util.IntentUtil
import util.ViewUtils

/**
 * Inflates its layout into itself on construction and serves as an ItemView, returning itself and
 * the bound item.
 */
class CarouselItemView2 @JvmOverloads constructor(context: Context) : ItemLayout(context), ItemView {
    /**
     * IMAGE_TOP stacks margined media above the paywall badge, title and excerpt. FULL_BLEED draws
     * the media edge to edge and places the title over its bottom.
     */
    enum class LayoutMode {
        IMAGE_TOP,
        FULL_BLEED
    }

    private val paywallIndicatorView by bindView<PaywallIndicatorView>(IdRes.carousel_paywall_indicator)
    private val titleView by bindView<TextView>(IdRes.carousel_title)
    private val excerptView by bindView<FLStaticTextView>(IdRes.carousel_excerpt)
    private val imageView by bindView<FLMediaViewGroup>(IdRes.carousel_image)
    private val videoView by bindView<FLFlippableVideoView>(IdRes.carousel_video)
    private val videoIconView by bindView<ImageView>(IdRes.carousel_video_icon)
    private val playbackDurationTextView by bindView<TextView>(IdRes.carousel_playback_duration)
    private val smallAttributionView by bindView<AttributionSmall>(IdRes.carousel_attribution)
    private val logoView by bindView<View>(IdRes.carousel_logo)
    private val sectionActionsButton by bindView<ImageView>(IdRes.carousel_section_actions)

    /**
     * Passed to the image view's setImages, so taps and long presses on an image act as taps and
     * long presses on this whole card.
     */
    private val clickListener = OnClickListener { v: View -> handleClick(v) }
    private val longClickListener = OnLongClickListener { v: View -> this.handleLongClick(v) }

    /**
     * The getter ANDs the stored flag with the global autoplay setting, so it reads true only when
     * both are on.
     */
    var allowAutoPlay = false
        get() = field && VideoPlaybackResolver.isAutoPlayEnabled()

    /**
     * Written only by setLayout from onMeasure and read by onLayout, so layout always follows the
     * most recent measure.
     */
    private var layoutMode: LayoutMode = LayoutMode.IMAGE_TOP
    private var useCroppedImages: Boolean = false
    /**
     * Holds the sidebar section when bind gets one and the main section otherwise; it drives the
     * actions icon, menus and visibility rules.
     */
    private lateinit var mainSection: Section
    private lateinit var item: FeedItem

    /**
     * Used by setLayout for the media margins and the duration label margins.
     */
    private val margin by lazyViewDimen(DimenRes.carousel_item_margin)

    /**
     * Only when this is true can FULL_BLEED show the section actions button and, for cover
     * stories, the logo.
     */
    var homeCarouselCover: Boolean = false

    init {
        inflate(context, LayoutRes.carousel_item_view, this)
    }

    /**
     * Hides the play icon when it would exceed 80% of the media's width or height. For example,
     * with media 200 px wide, a 170 px icon is hidden because 170 > 160. It needs both views
     * already measured, so it is called right after the media is measured. Once hidden, the icon
     * stays hidden until the next bind sets it visible again.
     */
    private fun adjustVideoIconSize() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val width = videoIconView.measuredWidth
        val height = videoIconView.measuredHeight
        if (width > imageWidth * 0.8f || height > imageHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    private fun handleClick(v: View) {
        performClick()
    }

    private fun handleLongClick(v: View): Boolean = performLongClick()

    /**
     * Branches are tried in order, so a dynamic feed wins over every other kind. A board with no
     * root topic is caught before the general board check and gets section options instead of the
     * customize sheet. A section matching none of the branches gets no response.
     */
    private fun onSectionActionsClick(v: View) {
        if (mainSection.meta.dynamicFeed) {
            val anchor = PopupMenuWrapper(
                context,
                v
            )
            // The menu has one entry. Picking it subscribes to the opt-out stream for the section
            // with an EmptyObserver, and nothing in this view responds to the result.
            anchor.addItem(StringRes.opt_out_carousel_favorite) {
                FavoritesManager.optOutCarouselFavorite2(
                    mainSection
                ).subscribe(EmptyObserver())
            }
            anchor.show()
        } else if (mainSection.isMagazine) {
            val activity = ActivityUtils.findFlipboardActivity(this)
            val user = FlipboardManager.instance.getCurrentUser()
            val magazine = user.getMagazineByTarget(mainSection.meta.magazineTarget)
            MagazineActions.showMagazineSettingsMenu(
                activity,
                mainSection,
                magazine,
                UsageEvent.MethodEventData.overflow_menu,
                "home_carousel"
            )
        } else if (mainSection.isBoardWithNoRootTopic) {

            val activity = ActivityUtils.findFlipboardActivity(this)
            SectionActions.showSectionOptions(
                activity,
                mainSection,
                UsageEvent.MethodEventData.cover,
                "home_carousel"
            )
        } else if (mainSection.isCoverStories || mainSection.isTopic || mainSection.isBoard) {
            val launcher = TopicCustomizeSheet
            val activity = ActivityUtils.findFlipboardActivity(this)
            launcher.show(
                activity,
                mainSection,
                UsageEvent.MethodEventData.cover,
                "home_carousel"
            )
        }
    }

    /**
     * bind passes the main section argument here, not the sidebar section stored in mainSection,
     * so comments open in the item's own feed.
     */
    private fun onAttributionClick(item: FeedItem, section: Section, v: View) {
        SocialHelper.openComments(
            item, section, ActivityUtils.findFlipboardActivity(this), "layout_button", false
        )
    }

    /**
     * Resolves to the video view when bind made it visible and to the image view otherwise, even
     * when that is GONE. Margins, measurement and placement therefore apply to whichever medium
     * bind chose.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    fun findChildById(id: Int): View? = null

    /**
     * Runs on every measure. A full-bleed card without media gets the carousel background colour.
     * A full-bleed card with media instead clears the background and puts foreground drawables
     * over the image and video. In IMAGE_TOP, the media is inset on the left, top and right, and
     * the duration label sits one margin in from the right and bottom.
     */
    private fun setLayout(mode: LayoutMode) {
        layoutMode = mode
        val fullBleed = mode === LayoutMode.FULL_BLEED
        // Only inverted when shown; a GONE attribution keeps its previous style.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(fullBleed)
        }
        // The margins are changed in place during onMeasure, before the children are measured, so
        // the same measure pass already uses them.
        val mediaViewParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val videoParams = playbackDurationTextView.layoutParams as MarginLayoutParams
        val paywallParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        if (fullBleed) {
            if (imageOrVideoView.visibility == View.GONE) {
                setBackgroundColor(ViewUtils.getColorCompat(context, ColorRes.carousel_background))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes.carousel_image_foreground, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, ColorRes.carousel_video_foreground, null)
            }
            mediaViewParams.setMargins(0, 0, 0, 0)
            videoParams.setMargins(0, 0, margin, 0)
            paywallParams.width = LayoutParams.WRAP_CONTENT
        } else {
            background = null
            mediaViewParams.setMargins(margin, margin, margin, 0)
            videoParams.setMargins(0, 0, margin, margin)
            paywallParams.width = LayoutParams.MATCH_PARENT
        }

        // IMAGE_TOP always hides the button. FULL_BLEED shows it on a home cover only if the
        // section is in the sidebar, is a dynamic feed or is followed by the current user.
        val showSectionMenu = homeCarouselCover && fullBleed && (mainSection.isSidebarVisible || mainSection.meta.dynamicFeed || FlipboardManager.instance.getCurrentUser().isFollowing(
                mainSection
            ))
        sectionActionsButton.isVisible = showSectionMenu
        // In FULL_BLEED the badge is an overlay on the media; in IMAGE_TOP it uses the small
        // variant.
        paywallIndicatorView.setOverlay(fullBleed)
        paywallIndicatorView.setUseSmallVariant(!fullBleed)

        titleView.setTextColor(if (fullBleed) ViewUtils.getColorCompat(context, ColorRes.carousel_title_full_bleed) else ViewUtils.getThemeColor(context, AttrRes.textPrimary))
        // A storyboard title keeps the black typeface in both modes. Otherwise, full bleed gets
        // bold serif and IMAGE_TOP gets bold.
        titleView.setTypeface(if (item.isStoryboardSection) FlipboardManager.instance.blackTypeface else if (fullBleed) FlipboardManager.instance.boldSerifTypeface else FlipboardManager.instance.boldTypeface)
        // The dimension is read in pixels and set with COMPLEX_UNIT_PX, so the text is not scaled
        // a second time.
        val titleTextSize = resources.getDimensionPixelSize(if (fullBleed) DimenRes.carousel_title_text_size_full_bleed else DimenRes.carousel_title_text_size)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        // IMAGE_TOP's measure overrides this again, showing the excerpt only when there is no
        // media.
        excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
    }

    override fun setClickListener(id: Int, clickListener: OnClickListener) {
        findChildById(id)?.setOnClickListener(clickListener)
    }

    fun accepts(type: Int): Boolean = false

    fun isSelectable(): Boolean = false

    override fun getItem(): FeedItem = item

    override fun getView(): CarouselItemView2 = this

    /**
     * Returns early if either the section or the item is null, which leaves any earlier binding in
     * place.
     */
    override fun bind(
        sidebarSection: Section?,
        mainSection: Section?,
        item: FeedItem?
    ) {
        if (mainSection == null || item == null) {
            return
        }
        this.mainSection = sidebarSection ?: mainSection
        this.item = item
        smallAttributionView.bind(mainSection, item)
        // Hidden when there is no attribution, which also makes setLayout skip inverting it.
        smallAttributionView.isVisible = smallAttributionView.hasAttribution()
        smallAttributionView.setOnClickListener { v: View ->
            onAttributionClick(
                item, mainSection, v
            )
        }

        val strippedTitle = item.strippedTitle
        // A title that is only whitespace counts as blank and hides the view.
        if (!strippedTitle.isNullOrBlank()) {
            titleView.text = strippedTitle
            if (item.isStoryboardSection) {
                titleView.setTypeface(FlipboardManager.instance.blackTypeface)
            }
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        val strippedExcerpt = item.strippedExcerptText
        if (!strippedExcerpt.isNullOrBlank()) {
            excerptView.setTextWithLanguage(strippedExcerpt, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // Set up image or video.
        val inlineH264VideoItem = item.inlineH264VideoItem
        // Video is used only for an inline H.264 clip with autoplay allowed. Every other item,
        // including other videos, takes the image path below.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred, and the H.264 URL is used only when it is null.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            // If either dimension is 0, the video's dimensions come from the item's image. With no
            // image, no dimensions are set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoDimensions(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                // Use information from image if we don't know video media size.
                item.availableImage?.let {
                    videoView.setVideoDimensions(it.original_width, it.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            // The default is the single available image. With useCroppedImages, the list becomes
            // up to four croppable images, and setImages is skipped if that list is empty.
            item.availableImage?.let { image ->
                imageView.visibility = View.VISIBLE
                var imageList: List<Image> = listOf(image)
                if (useCroppedImages) {
                    imageList = item.getCroppableImages(4)
                }
                if (imageList.isNotEmpty()) {
                    imageView.setImages(imageList, clickListener, longClickListener)
                }
            } ?: run {
                imageView.visibility = View.GONE
            }
        }

        // Set up video duration label.
        val durationTrackItem = item.inlineH264OrYoutubeVideoItem ?: (item.takeIf { item.isVideo })
        if (durationTrackItem != null) {
            videoIconView.visibility = View.VISIBLE
            // A duration of 0 or less counts as unknown, so the label gets null and setTextOrGone
            // hides it. Otherwise the seconds are formatted, for example 125 becomes 02:05.
            val duration = durationTrackItem.duration.takeIf { it > 0L }
            val durationStr = duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
            ViewUtils.setTextOrGone(playbackDurationTextView, durationStr)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // The "more" icon has no background, so one left by an earlier bind goes first.
        sectionActionsButton.background = null
        // Cover stories, topics and boards with a root topic get the customize icon and its
        // background, matching the branches that open the customize sheet. Boards without a root
        // topic and all other sections get the plain more icon.
        when {
            this.mainSection.isCoverStories -> {
                sectionActionsButton.setImageResource(DrawableRes.ic_section_actions_customize)
                sectionActionsButton.setBackgroundResource(DrawableRes.section_actions_background)
            }
            this.mainSection.isTopic -> {
                sectionActionsButton.setImageResource(DrawableRes.ic_section_actions_customize)
                sectionActionsButton.setBackgroundResource(DrawableRes.section_actions_background)
            }
            this.mainSection.isBoard -> {
                if (this.mainSection.isBoardWithNoRootTopic) {
                    sectionActionsButton.setImageResource(DrawableRes.ic_section_actions_more)
                } else {
                    sectionActionsButton.setImageResource(DrawableRes.ic_section_actions_customize)
                    sectionActionsButton.setBackgroundResource(DrawableRes.section_actions_background)
                }
            }
            else -> {
                sectionActionsButton.setImageResource(DrawableRes.ic_section_actions_more)
            }
        }
        sectionActionsButton.setOnClickListener { v ->
            onSectionActionsClick(v)
        }

        // The badge shows only for a paywalled item when neither the item nor its parent group
        // carries a flint ad.
        paywallIndicatorView.isVisible = item.flintAd == null && item.parentGroup?.flintAd == null && item.paywall
    }

    /**
     * contentRight and contentBottom are the full width and height, because right and bottom
     * padding are not subtracted.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        var contentTop = paddingTop
        val contentRight = right - left
        val contentBottom = bottom - top

        // Layout media.
        contentTop += layoutChildFromTop(imageOrVideoView, contentTop, contentLeft, contentRight, Gravity.LEFT)
        // The play icon is centred in the media's bounds, so the media must be placed first.
        layoutChildInCenter(
            videoIconView,
            imageOrVideoView.left,
            imageOrVideoView.top,
            imageOrVideoView.right,
            imageOrVideoView.bottom
        )

        // Layout attribution at the bottom.
        val bottomMostPixelUsed = contentBottom - layoutChildFromBottom(
            smallAttributionView,
            contentBottom,
            contentLeft,
            contentRight,
            Gravity.LEFT
        )

        // In FULL_BLEED, the logo and actions button sit at the top corners over the media. The
        // title and duration label both rest on the attribution line, at the left and right. The
        // badge goes just above the title's top margin.
        when (layoutMode) {
        LayoutMode.FULL_BLEED -> {
                layoutChildFromLeft(logoView, contentLeft, paddingTop, contentBottom, Gravity.TOP)
                layoutChildFromRight(
                    sectionActionsButton,
                    contentRight,
                    paddingTop,
                    contentBottom,
                    Gravity.TOP
                )

                layoutChildFromBottom(titleView, bottomMostPixelUsed, contentLeft, contentRight, Gravity.LEFT)
                layoutChildFromBottom(playbackDurationTextView, bottomMostPixelUsed, contentLeft, contentRight, Gravity.RIGHT)
                val titleLayoutParams = titleView.layoutParams as? MarginLayoutParams
                layoutChildFromBottom(
                    paywallIndicatorView,
                    titleView.top - (titleLayoutParams?.topMargin ?: 0),
                    contentLeft,
                    contentRight,
                    Gravity.LEFT
                )
            }
        // In IMAGE_TOP, the duration label is pinned inside the media's bottom-right corner. The
        // badge, title and excerpt then stack down from below the media.
        LayoutMode.IMAGE_TOP -> {
                layoutChildFromBottom(
                    playbackDurationTextView,
                    imageOrVideoView.bottom,
                    imageOrVideoView.left,
                    imageOrVideoView.right,
                    Gravity.END
                )
                contentTop += layoutChildFromTop(paywallIndicatorView, contentTop, contentLeft, contentRight, Gravity.CENTER)
                layoutChildFromTop(titleView, contentTop, contentLeft, contentRight, Gravity.LEFT)
                layoutChildFromTop(excerptView, titleView.bottom, contentLeft, contentRight, Gravity.LEFT)
            }
        }
    }

    /**
     * The card takes its spec sizes as they are. It is full bleed when wider than half the screen:
     * on a 1080 px screen, 600 px gives FULL_BLEED and 500 px gives IMAGE_TOP.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val screenWidth = IntentUtil.getScreenWidth()
        setLayout(if (width > screenWidth / 2) LayoutMode.FULL_BLEED else LayoutMode.IMAGE_TOP)

        measureView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        // The attribution's height is reserved at the bottom before the other children are
        // measured.
        val bottomMostPixelUsed = getHeightWithMargins(smallAttributionView)

        when (layoutMode) {
    LayoutMode.FULL_BLEED -> {
        // The logo shows only on a home carousel cover for cover stories.
        logoView.visibility = if (homeCarouselCover && mainSection.isCoverStories) View.VISIBLE else View.GONE
        measureView(logoView, widthMeasureSpec, heightMeasureSpec)
        measureView(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)
        measureView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
        // No used height is passed, so the media fills the whole card behind the title.
        measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        adjustVideoIconSize()

        measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

        // The title's width excludes the duration label with its margins, and its height excludes
        // the attribution, so the two stay apart.
        measureChildWithMargins(titleView, widthMeasureSpec, getWidthWithMargins(playbackDurationTextView), heightMeasureSpec, bottomMostPixelUsed)
    }
    LayoutMode.IMAGE_TOP -> {
        logoView.visibility = View.GONE

        // Height is handed out in order: attribution, then badge, then title, then media. For
        // example, a 400 px card with 40, 20 and 60 px used leaves 280 px for the media before its
        // margins.
        measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, bottomMostPixelUsed)
        var usedHeight = bottomMostPixelUsed + getHeightWithMargins(paywallIndicatorView)

        if (imageOrVideoView.visibility == View.VISIBLE) {
            titleView.setMaxLines(2) // Title is limited to two lines when media is shown
            measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            usedHeight += getHeightWithMargins(titleView)

            // Give any leftover height to the image.
            measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            adjustVideoIconSize()

            // Video duration label is drawn over image.
            measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
            // The excerpt is hidden whenever media is shown, overriding the visibility chosen by
            // bind and setLayout.
            excerptView.visibility = View.GONE
        } else {
            // Give any leftover height to the text.
            measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            usedHeight += getHeightWithMargins(titleView)

            // With no media there is nothing for the duration label to sit on, so it is hidden and
            // the excerpt takes the leftover height.
            playbackDurationTextView.visibility = View.GONE
            excerptView.visibility = View.VISIBLE
            measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        }
    }
}
    }
}
