/*
 * Renders one sponsored feed item as a card. When the card is hosted as a floater, it also
 * animates the card into a collapsed form. bind chooses one media view from the ad's network: a
 * plain image, the Google media wrapper or the Facebook media view. It first resets what a
 * previous bind left behind. onMeasure sizes the title, the bottom row, the media and the excerpt
 * in that order, inside an optional height cap. onLayout places them top to bottom and then stores
 * the translation and scale targets that applyOffset reads when the floater's alpha changes. Hold
 * callbacks from HoldDurationTracker pause or resume Google video and log how long the ad was
 * viewed.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.FloaterDismissListener
import flipboard.gui.ItemLayout
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

import ads.AdHelper

import app.feed.ActivityUtils
import app.feed.HoldDurationTracker

import util.ViewUtils
import state.ActiveStateSink
import uh.ColorRes
import uh.DimenRes
import uh.DrawableRes
import uh.IdRes
import uh.LayoutRes
import uh.StringRes

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The layout given by layoutId is inflated into this view. With inlineLayout, the promoted label
 * sits in a top row beside the ad choices and the advertiser stands alone in the bottom row;
 * otherwise the advertiser is stacked over the promoted label in the bottom row. A non-null
 * maxHeight caps the height in onMeasure, and for non-video custom template ads it also forces the
 * media aspect ratio to at least 1. setActive comes from ActiveStateSink, and the hold start and
 * end calls come from HoldListener.
 */
class NativeAdItemView(context: Context, layoutId: Int, private val inlineLayout: Boolean, private val maxHeight: Int?) : ItemLayout(context), ActiveStateSink, HoldDurationTracker.HoldListener {

    /**
     * Set only by wrapInNativeAdView. While it is non-null, floater() returns this wrapper as its
     * view, and bind leaves the asset click listeners in place for unified ads.
     */
    private var nativeAdView: NativeAdView? = null
    /**
     * Computed in onMeasure as the final height minus half of the media wrapper's measured height,
     * for example 800 - 400/2 = 600. The floater reports it, and onLayout uses it as the target y
     * for the media, the promoted label and the dismiss button.
     */
    private var collapseDistance = 0
    private val overflowButton: View
    private val imageView: FLMediaView
    private val titleView: TextView
    private val promotedTextView: TextView
    private val ctaView: TextView
    private val excerptView: TextView
    private val advertiserView: TextView
    /**
     * Built with this view as its HoldListener; setActive forwards the active flag to it.
     */
    private val offsetHelper: HoldDurationTracker
    private val facebookMediaView: MediaView
    private val dfpWrapper: View
    private val dfpMediaView: com.google.android.gms.ads.nativead.MediaView
    private val choicesContainer: ViewGroup
    private val publisherLogoContainer: View
    private val publisherLogo: ImageView
    private val playButton: ImageView
    private val muteButton: ImageView
    private val dismissButton: View
    private val backgroundView: View
    private val adChoicesView: ImageView
    private val edgePadding: Int

    /**
     * Set through the floater. It is called with the flint ad position when the dismiss button is
     * tapped or when the Google video ends.
     */
    private var onFloaterDismissListener: FloaterDismissListener? = null
    /**
     * Starts at 0, so an applyOffset(0f) call before any other offset returns at once and changes
     * no view.
     */
    private var lastOffset = 0f
    /**
     * This field and the other offset and scale targets below are recomputed at the end of each
     * onLayout and read by applyOffset. An offset applied before the first layout therefore uses
     * these defaults: no movement and scale 1.
     */
    private var titleOffsetY = 0f
    private var logoScaleOffset = 0f
    private var headerOffsetY = 0f
    private var ctaScale = 1f
    private var headerScale = 1f
    private var promotedOffsetX = 0f
    private var promotedOffsetY = 0f
    private var promotedScale = 1f
    private var playButtonOffsetY = 0f
    /**
     * Set by bind only when a Google unified ad carries video. It makes imageOrVideoAspectRatio
     * fall back to 1.77 instead of 1.91.
     */
    private var hasVideoContent = false

    private lateinit var adItem: FeedItem // the ad item
    private lateinit var contentItem: FeedItem // the item the ad refers to

    /**
     * Pairs the Facebook registration with the detach, so each attach registers at most once and
     * each detach unregisters only what was registered.
     */
    private var registeredForInteraction = false
    /**
     * Read once, at construction. It decides whether the overflow button shows in bind and whether
     * onLayout moves the CTA inward past that button.
     */
    private val adReportButtonEnabled = AdHelper.isAdReportButtonEnabled()

    /**
     * Lower bound applied to the media aspect ratio. It is 0 by default; bind sets it to 1 for
     * non-video custom template ads when a height cap is set, so that media is never laid out
     * taller than it is wide.
     */
    private var minAspectRatio = 0f
    /**
     * Called from setActive with the same flag.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = { }
    /**
     * Called at the end of onHoldStarted, after any video resume.
     */
    var onSessionBegun: () -> Unit = { }
    /**
     * Called at the end of onHoldEnded, after the viewed duration is logged.
     */
    var onSessionEnded: () -> Unit = { }
    /**
     * Set only by create. When false, the hold callbacks leave Google video alone and
     * shouldResumeVideo is never set again by onHoldEnded.
     */
    private var videoEnabled = true
    /**
     * Starts true, so the first hold start plays the video. Each hold start clears it, and a hold
     * end sets it again only if the video was playing, so a paused video stays paused on the next
     * hold.
     */
    var shouldResumeVideo = true
    /**
     * Kept current by the lifecycle callbacks registered in bindVideo. The play button reads it to
     * choose between pause and play.
     */
    private var videoPlaying = false
    /**
     * Width over height of the bound media. A value of 0 means unknown and is replaced by a
     * fallback in imageOrVideoAspectRatio.
     */
    private var imageAspectRatio = 1.91f

    /**
     * Checks the Facebook view first, then the Google wrapper, and otherwise returns imageView
     * even when bind left it GONE because there was no image. onMeasure and onLayout size and
     * place whatever this returns, so bind's visibility choices decide which view gets the media
     * area.
     */
    private val imageOrVideoView: View
        get() {
            if (facebookMediaView.visibility == View.VISIBLE) {
                return facebookMediaView
            }
            return if (dfpWrapper.visibility == View.VISIBLE) {
                dfpWrapper
            } else {
                imageView
            }
        }

    /**
     * Examples: a video ad with ratio 0 gets 1.77, and a ratio of 0.8 with minAspectRatio 1
     * becomes 1. onMeasure divides the available width by this value, so a width of 1080 at 1.91
     * gives an image 565 px tall.
     */
    private val imageOrVideoAspectRatio: Float
        get() {
            val min = minAspectRatio
            var ratio = imageAspectRatio
            if (ratio == 0f) {
                ratio = if (hasVideoContent)
                    1.77f
                else
                    1.91f
            }
            return max(min, ratio)
        }

    init {
        // Every findViewById below expects the inflated layout to contain that id.
        inflate(context, layoutId, this)
        setBackgroundColor(ViewUtils.getThemeColor(context, ColorRes.item_background))
        titleView = findViewById(IdRes.constructed_native_ad_title)
        promotedTextView = findViewById(IdRes.constructed_native_ad_promoted_text)
        ctaView = findViewById(IdRes.constructed_native_ad_call_to_action)
        overflowButton = findViewById(IdRes.constructed_native_ad_overflow_button)
        imageView = findViewById(IdRes.constructed_native_ad_image)
        excerptView = findViewById(IdRes.constructed_native_ad_excerpt)
        advertiserView = findViewById(IdRes.constructed_native_ad_advertiser)
        facebookMediaView = findViewById(IdRes.constructed_native_ad_facebook_mediaview)
        dfpWrapper = findViewById(IdRes.constructed_native_ad_dfp_wrapper)
        dfpMediaView = findViewById(IdRes.constructed_native_ad_dfp_mediaview)
        choicesContainer = findViewById(IdRes.constructed_native_ad_choices_container)
        publisherLogoContainer = findViewById(IdRes.constructed_native_ad_publisher_logo_container)
        publisherLogo = findViewById(IdRes.constructed_native_ad_publisher_logo)
        playButton = findViewById(IdRes.dfp_mediaview_play_button)
        muteButton = findViewById(IdRes.dfp_mediaview_mute_button)
        // The dismiss button starts invisible and fully transparent. Only applyOffset fades it in,
        // near the collapsed end of the offset range.
        dismissButton = findViewById<View>(IdRes.persistent_video_ad_dismiss).apply {
            visibility = View.INVISIBLE
            alpha = 0f
            setOnClickListener {
                val flintAd = adItem.flintAd
                if (flintAd != null) {
                    val position = flintAd.position
                    onFloaterDismissListener?.onDismiss(position)
                }
            }
        }
        backgroundView = findViewById(IdRes.constructed_native_ad_background)
        // Built in code rather than inflated, so bind can add it to choicesContainer for ads
        // outside the Facebook and Google networks. A tap hands the item's ad choices URL to
        // AdManager.
        adChoicesView = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                    resources.getDimensionPixelSize(DimenRes.ad_choices_icon_width),
                    resources.getDimensionPixelSize(DimenRes.ad_choices_icon_height))
            setOnClickListener {
                val activity = ActivityUtils.getFlipboardActivity(this)
                AdManager.handleAdClick(activity, null, contentItem.flintAd, contentItem.adChoicesClickUrl)
            }
        }
        // Used by onLayout as the gap around the dismiss button and beside the half-size media
        // when it works out how far views may move or how much they must shrink.
        edgePadding = resources.getDimensionPixelSize(DimenRes.item_space)
        // Passing this view as the listener routes hold start and end back to onHoldStarted and
        // onHoldEnded.
        offsetHelper = HoldDurationTracker(this)
    }

    fun floater(): Floater<NativeAdItemView> {
        return object :Floater<NativeAdItemView> {
            /**
             * Captured when floater() is called, so wrapInNativeAdView must run before floater()
             * for the Google wrapper to be the view that floats.
             */
            private val floaterView: ViewGroup = nativeAdView ?: this@NativeAdItemView

            override fun getView(): ViewGroup  = floaterView
            /**
             * The host's alpha value is used as the collapse progress, where 0 means the expanded
             * card and 1 means fully collapsed.
             */
            override fun setAlpha(alpha: Float) = applyOffset(alpha)
            override fun getCollapseDistance(): Int = collapseDistance
            override fun setOnFloaterDismissListener(listener: FloaterDismissListener) {
                onFloaterDismissListener = listener
            }
        }
    }

    /**
     * Binding is done in four steps. First the promoted text is chosen: the author name for
     * network ads, the sponsor for other native ads, and otherwise a built attribution. Next every
     * optional part is reset to GONE. Then the one branch that matches the ad's network shows its
     * parts. Last, imageAspectRatio is recorded for onMeasure.
     */
    fun bind(item: FeedItem, section: Section?) {
        this.adItem = item
        // When the item refers to nothing, bind stops here after storing adItem, and no view is
        // changed.
        this.contentItem = item.refersTo ?: return
        val hasFacebookAd = this.adItem.facebookNativeAd != null
        // A Google ad is either a unified ad object or a content item flagged as a custom template
        // ad.
        val hasDfpAd = this.adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd
        val promotedText: CharSequence?

        if (hasFacebookAd || hasDfpAd) {
            promotedText = contentItem.authorDisplayName
        } else if (item.isNativeAd) {
            promotedText = contentItem.sponsor
        } else {
            promotedText = ItemTextFormatter.buildAttribution(context, null, contentItem, ViewUtils.getThemeColor(context, ColorRes.attribution_text), true, false, true)
        }
        // This is the only place minAspectRatio is set. It applies only to custom template ads
        // when a height cap is set and the flint ad is not a video.
        if (contentItem.isDfpCustomTemplateAd && maxHeight != null) {
            val ad = this.adItem.flintAd
            if (ad != null && !ad.isDfpVideoAd) {
                minAspectRatio = 1f
            }
        }
        ViewUtils.setTextOrGone(titleView, contentItem.strippedTitle)
        // The excerpt falls back to the subtitle when no stripped excerpt text exists.
        val textBody = if (contentItem.strippedExcerptText != null) contentItem.strippedExcerptText else contentItem.subtitle
        ViewUtils.setTextOrGone(excerptView, textBody)
        ViewUtils.setTextOrGone(ctaView, contentItem.callToActionText)
        promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) StringRes.ad_label_custom_template else StringRes.ad_label_promoted)

        // Exactly one of the following image views should be visible at a time
        // - imageView is for FIT_CENTER thumbnails
        // - dfpWrapper is for video or Google network ads
        // - facebookMediaView is for Facebook network ads
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        // Clears the image from an earlier bind before a new one may load.
        imageView.reset()
        hasVideoContent = false
        // A wrapped Google unified ad is handed to its wrapper just before this bind, and the
        // wrapper tracks the clicks on the asset views. Otherwise an earlier bind's listeners go.
        if (nativeAdView == null || this.adItem.dfpUnifiedNativeAd == null) {
            // Dropping these listeners keeps custom template reporting from a previous bind from
            // firing on the ad bound now.
            imageView.setOnClickListener(null)
            publisherLogo.setOnClickListener(null)
            titleView.setOnClickListener(null)
            ctaView.setOnClickListener(null)
            excerptView.setOnClickListener(null)
            advertiserView.setOnClickListener(null)
            backgroundView.setOnClickListener(null)
        }
        // Every optional part is hidden here, so only the network branch below decides what shows,
        // and views recycled from another kind of ad carry nothing over.
        imageView.visibility = View.GONE
        facebookMediaView.visibility = View.GONE
        dfpWrapper.visibility = View.GONE
        publisherLogoContainer.visibility = View.GONE
        advertiserView.visibility = View.GONE
        // Removing all children drops both a Facebook AdOptionsView and the shared adChoicesView.
        // Adding adChoicesView again later would otherwise fail, because Android refuses to add a
        // view that already has a parent.
        choicesContainer.removeAllViews()
        choicesContainer.visibility = View.GONE
        muteButton.visibility = View.GONE
        playButton.visibility = View.GONE
        backgroundView.visibility = View.GONE
        overflowButton.visibility = if (adReportButtonEnabled) View.VISIBLE else View.GONE

        // Facebook ads take the item's image, while the other branches take availableImage.
        val image = if (hasFacebookAd) contentItem.image else contentItem.availableImage
        // Tapping the overflow button opens the report dialog for this item, with the section it
        // was bound in.
        overflowButton.setOnClickListener { AdHelper.showReportAdDialog(ActivityUtils.getFlipboardActivity(this), section, item, this@NativeAdItemView) }

        if (hasFacebookAd) {
            ViewUtils.setTextOrGone(advertiserView, promotedText)
            val adOptionsView = AdOptionsView(context, this.adItem.facebookNativeAd, null)
            choicesContainer.addView(adOptionsView)
            choicesContainer.visibility = View.VISIBLE
            facebookMediaView.visibility = View.VISIBLE
            // No image gives 0, which the aspect ratio getter replaces with the 1.91 default.
            imageAspectRatio = image?.aspectRatio() ?: 0f
        } else if (hasDfpAd) {
            ViewUtils.setTextOrGone(advertiserView, promotedText)
            // Google network ad
            val unifiedAd = this.adItem.dfpUnifiedNativeAd
            if (unifiedAd != null) {
                val mediaContent = unifiedAd.mediaContent
                // A unified ad counts as a video card only when its media content reports video;
                // otherwise it falls through to the image card.
                if (mediaContent != null && mediaContent.hasVideoContent()) {
                    // video card
                    hasVideoContent = true
                    val controller = mediaContent.getVideoController()
                    // Shows the custom play and mute controls when allowed and hooks the lifecycle
                    // callbacks before the wrapper becomes visible.
                    bindVideo(controller)
                    dfpWrapper.visibility = View.VISIBLE
                    // The media content's own ratio wins; if it reports 0, the feed image's ratio
                    // is used, and if there is no image the value is 0.
                    imageAspectRatio = if (mediaContent.getAspectRatio() == 0f) {
                        image?.aspectRatio() ?: 0f
                    } else {
                        mediaContent.getAspectRatio()
                    }
                } else {
                    // image card
                    dfpWrapper.visibility = View.VISIBLE
                    if (image != null) {
                        imageAspectRatio = image.aspectRatio()
                    }
                }
                // The brand icon is shown only when the icon exists and has a URI.
                // wrapInNativeAdView registers it as the icon view only if this made the container
                // visible.
                val brandImage = unifiedAd.icon
                if (brandImage != null) {
                    val brandUri = brandImage.uri
                    if (brandUri != null) {
                        publisherLogoContainer.visibility = View.VISIBLE
                        ImageManager.create(context).loadUrl(brandUri.toString()).into(publisherLogo)
                    }
                }
            }

            val customTemplateAd = this.adItem.dfpNativeCustomTemplateAd
            // For custom template ads this view handles taps itself. Each asset reports its own
            // asset name through reportAdClick, and a tap on the background counts as the
            // headline.
            if (customTemplateAd != null) {
                // Image card
                if (image != null) {
                    imageView.visibility = View.VISIBLE
                    ImageManager.create(context).noFade()
                            .withPlaceholderResource(DrawableRes.image_placeholder)
                            .loadImage(image)
                            .intoMediaView(imageView)
                    imageAspectRatio = image.aspectRatio()
                    imageView.setOnClickListener { view -> reportAdClick(customTemplateAd, "image") }
                }
                val logo = contentItem.getAuthorImage()
                if (logo != null) {
                    ImageManager.create(context).loadImage(logo).into(publisherLogo)
                    publisherLogoContainer.visibility = View.VISIBLE
                    publisherLogo.setOnClickListener { view -> reportAdClick(customTemplateAd, "logo") }
                }
                titleView.setOnClickListener { view -> reportAdClick(customTemplateAd, "headline") }
                ctaView.setOnClickListener { view -> reportAdClick(customTemplateAd, "call_to_action") }
                excerptView.setOnClickListener { view -> reportAdClick(customTemplateAd, "body") }
                advertiserView.setOnClickListener { view -> reportAdClick(customTemplateAd, "advertiser") }
                backgroundView.setOnClickListener { view -> reportAdClick(customTemplateAd, "headline") }
            }
            // Whitespace taps are turned off by hiding the background. wrapInNativeAdView applies
            // the same config when it chooses the headline view.
            backgroundView.visibility = if (AppConfig.get().disableWhitespaceTapsInDFPNativeAds) View.GONE else View.VISIBLE
        } else {
            // Neither Facebook nor Google network ad
            ViewUtils.setTextOrGone(advertiserView, promotedText)

            // A plain ad shows the feed image, an optional ad choices overlay and an optional logo
            // loaded from its URL.
            if (image != null) {
                imageView.visibility = View.VISIBLE
                ImageManager.create(context).noFade()
                        .withPlaceholderResource(DrawableRes.image_placeholder)
                        .loadImage(image)
                        .intoMediaView(imageView)
                imageAspectRatio = image.aspectRatio()
            }

            // Ad choices, if they exist
            val overlayImage = contentItem.adChoicesImage
            if (overlayImage != null) {
                choicesContainer.visibility = View.VISIBLE
                // Safe to add after the removeAllViews call above, which detached this view from
                // any earlier bind.
                choicesContainer.addView(adChoicesView)
                ImageManager.create(context).noFade()
                        .loadImage(overlayImage)
                        .into(adChoicesView)
            }

            val logoUrl = contentItem.logoUrl
            if (logoUrl != null) {
                ImageManager.create(context).loadUrl(logoUrl).into(publisherLogo)
                publisherLogoContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun setActive(active: Boolean): Boolean {
        // The flag goes to the hold tracker first and then to the page offset callback. The same
        // flag is returned.
        offsetHelper.setActive(active)
        onPageOffsetChanged(active)
        return active
    }

    /**
     * Pausing sets up the resume: shouldResumeVideo is set only if the video was playing. The hold
     * duration is then logged to the item's viewed trackers, when there are any, before
     * onSessionEnded runs.
     */
    override fun onHoldEnded(duration: Long) {
        if (videoEnabled) {
            val mediaContent = adItem.dfpMediaContent
            if (mediaContent != null) {
                // The video controller is taken from the ad item's media content here, not from
                // the controller passed to bindVideo.
                val videoController = mediaContent.getVideoController()
                if (videoController != null) {
                    videoController.pause()
                }
            }
            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }
        val viewedTrackers = contentItem.adMetricValues?.viewed
        viewedTrackers?.let { AdManager.logAdMetricWithInteger(it, duration, null, null, false) }
        onSessionEnded()
    }

    override fun onHoldStarted() {
        if (shouldResumeVideo && videoEnabled) {
            val mediaContent = adItem.dfpMediaContent
            if (mediaContent != null) {
                val controller = mediaContent.getVideoController()
                if (controller != null) {
                    controller.play()
                }
            }
        }
        // Cleared even when video is disabled, so a later enable does not autoplay until a hold
        // ends while the video is playing.
        shouldResumeVideo = false
        onSessionBegun()
    }

    fun wrapInNativeAdView(): NativeAdView {
        // The card's own background is dropped because the wrapper below draws the background and
        // the padding instead.
        setBackgroundResource(0)
        return NativeAdView(context).also { view ->
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = view.context.resources.getDimensionPixelSize(DimenRes.item_space)
            view.setPadding(padding, padding, padding, padding)

            view.setBackgroundColor(ViewUtils.getThemeColor(view.context, ColorRes.item_background))
            // Android throws if this view already has a parent, so the card must not be attached
            // anywhere when this runs.
            view.addView(this@NativeAdItemView)

            // When the background is tappable, it stands in as the headline, so whitespace taps
            // count as headline clicks; otherwise only the title does.
            if (!AppConfig.get().disableWhitespaceTapsInDFPNativeAds) {
                view.headlineView = backgroundView
            }
            else {
                view.headlineView = titleView
            }

            view.callToActionView = ctaView
            view.bodyView = excerptView
            // The media and icon views are registered only if they are visible now, so calling
            // this after bind registers what the bound ad actually shows.
            if (dfpWrapper.visibility == View.VISIBLE) {
                view.mediaView = dfpMediaView
            }
            view.advertiserView = advertiserView

            if (publisherLogoContainer.visibility == View.VISIBLE) {
                view.iconView = publisherLogo
            }
            nativeAdView = view
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag makes a second attach without a detach skip registration. The title and CTA are
        // the only clickable views besides the whole card and the media view.
        if (!registeredForInteraction) {
            val facebookNativeAd = adItem.facebookNativeAd
            facebookNativeAd?.registerViewForInteraction(this, facebookMediaView, listOf(titleView, ctaView))
            registeredForInteraction = true
        }
    }

    override fun onDetachedFromWindow() {
        // Unregisters before the super call, using the same Facebook ad that was registered,
        // provided adItem still holds it.
        if (registeredForInteraction) {
            val facebookNativeAd = adItem.facebookNativeAd
            facebookNativeAd?.unregisterView()
            registeredForInteraction = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * Views are placed from the top padding downward: the background, then either the top row or
     * the corner ad choices, the media, the title and the excerpt. The bottom row is anchored to
     * the bottom padding instead of following the excerpt, so any slack space falls above it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val leftPadding = paddingLeft
        val w = r - l
        val rightPadding = w - paddingRight
        val h = b - t
        val bottomBar = h - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val start = if (isRtl) rightPadding else leftPadding

        // Background, below everything
        ItemLayout.layoutTop(backgroundView, top, leftPadding, rightPadding, Gravity.CENTER_HORIZONTAL)

        // Cast to margin params; the layout must give the media views margin-capable layout
        // params.
        val margins = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams

        if (inlineLayout) {
            val promotedHeight = ItemLayout.layoutTop(promotedTextView, top, leftPadding, rightPadding, Gravity.START)
            // The ad choices start just past the promoted label's width, on the same top row.
            ItemLayout.layoutTop(choicesContainer, top, leftPadding + promotedTextView.measuredWidth, rightPadding, Gravity.END)
            top += promotedHeight
        } else {
            // In stacked mode there is no top row, so the ad choices overlay the media's top-end
            // corner, moved down by the media's top margin.
            ItemLayout.layoutTop(choicesContainer, top + margins.topMargin, leftPadding, rightPadding, Gravity.END)
        }

        top += ItemLayout.layoutTop(imageOrVideoView, top, leftPadding, rightPadding, Gravity.CENTER_HORIZONTAL)
        // The play button sits at the bottom-start corner of the media, and the mute button sits
        // just past the play button's right edge.
        ItemLayout.layoutBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        ItemLayout.layoutBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

        top += ItemLayout.layoutTop(titleView, top, leftPadding, rightPadding, Gravity.START)
        ItemLayout.layoutTop(excerptView, top, leftPadding, rightPadding, Gravity.START)

        if (inlineLayout) {
            // The bottom row's top is set so that its tallest member ends exactly at the bottom
            // padding.
            val botLineTop = bottomBar - maxOf(
                    ItemLayout.measuredHeightWithMargins(publisherLogoContainer),
                    ItemLayout.measuredHeightWithMargins(advertiserView),
                    ItemLayout.measuredHeightWithMargins(ctaView),
                    ItemLayout.measuredHeightWithMargins(overflowButton))

            var left = start
            // Moving from the start side, the logo is placed first and then the advertiser follows
            // it.
            left += ItemLayout.layoutStart(publisherLogoContainer, left, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)
            ItemLayout.layoutStart(advertiserView, left, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)
            var right = if (isRtl)  leftPadding else rightPadding

            ItemLayout.layoutEnd(overflowButton, right, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)
            // When the report button shows, the CTA's end edge moves inward by the button's width:
            // leftward in left-to-right layouts, rightward in right-to-left ones.
            if (adReportButtonEnabled) right = if (isRtl) right + overflowButton.width else right - overflowButton.width
            ItemLayout.layoutEnd(ctaView, right, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            // The advertiser and promoted label stack vertically, so their heights are added
            // before being compared with the other members.
            val lineHeight = maxOf(
                    ItemLayout.measuredHeightWithMargins(publisherLogoContainer),
                    ItemLayout.measuredHeightWithMargins(advertiserView) + ItemLayout.measuredHeightWithMargins(promotedTextView),
                    ItemLayout.measuredHeightWithMargins(ctaView),
                    ItemLayout.measuredHeightWithMargins(overflowButton))

            val botLineTop = bottomBar - lineHeight

            var left = start
            left += ItemLayout.layoutStart(publisherLogoContainer, left, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)

            // Splits the leftover height evenly so the stacked pair is centred. Example:
            // lineHeight 60, advertiser 20 and promoted 16 give space 12, so the advertiser's top
            // is at botLineTop + 12 and the promoted label's bottom is at bottomBar - 12.
            val space = (lineHeight - ItemLayout.measuredHeightWithMargins(advertiserView) - ItemLayout.measuredHeightWithMargins(promotedTextView)) / 2

            ItemLayout.layoutStart(advertiserView, left, botLineTop + space, bottomBar, Gravity.TOP, isRtl)
            ItemLayout.layoutStart(promotedTextView, left, botLineTop, bottomBar - space, Gravity.BOTTOM, isRtl)

            var right = if (isRtl)  leftPadding else rightPadding
            ItemLayout.layoutEnd(overflowButton, right, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)
            if (adReportButtonEnabled) right = if (isRtl) right + overflowButton.width else right - overflowButton.width
            ItemLayout.layoutEnd(ctaView, right, botLineTop, bottomBar, Gravity.CENTER_VERTICAL, isRtl)


        }

        // The dismiss button is centred in a line that starts at collapseDistance and is as tall
        // as the larger of the promoted label and the button.
        val lineheight = maxOf(promotedTextView.height, dismissButton.height)
        val dismissTop = collapseDistance + ((lineheight - dismissButton.height) / 2)
        ItemLayout.layoutTop(dismissButton, dismissTop, leftPadding, rightPadding, Gravity.RIGHT)

        // Calculate offsets - used in applyOffset
        titleOffsetY = (collapseDistance - dfpWrapper.top).toFloat()
        logoScaleOffset = (h - ctaView.bottom).toFloat()
        // The width left beside the half-size media. Example: w 1080, wrapper 1040 and edgePadding
        // 20 give 1080 - 520 - 20 = 540, so a CTA 300 px wide keeps scale 1, while a CTA 600 px
        // wide scales to 0.9.
        val ctaOverlap = w - dfpWrapper.width * 0.5f - edgePadding
        ctaScale = if (ctaOverlap < ctaView.width) ctaOverlap / ctaView.width else 1f
        val headerOverlap = w - dfpWrapper.width * 0.5f - edgePadding
        headerOffsetY = (h - overflowButton.bottom).toFloat()
        headerScale = if (headerOverlap < overflowButton.width) ctaOverlap / overflowButton.width else 1f
        // This moves the promoted label so its right edge sits edgePadding to the left of the
        // dismiss button.
        promotedOffsetX = (dismissButton.left - edgePadding - promotedTextView.right).toFloat()
        // The label's vertical centre moves onto the centre of the dismiss line computed above.
        promotedOffsetY = (collapseDistance + (lineheight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        val promotedOverlap = dismissButton.left - edgePadding - dfpWrapper.width * 0.5f - edgePadding
        promotedScale = if (promotedOverlap < promotedTextView.width) promotedOverlap / promotedTextView.width else 1f
        // The play and mute buttons follow the wrapper's drop, minus half the wrapper's height, so
        // they stay on the media as it shrinks around its top-left pivot.
        playButtonOffsetY = titleOffsetY - (dfpWrapper.height * 0.5f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var h = heightMeasureSpec
        // A height cap replaces the parent's spec with AT_MOST maxHeight, so every child measure
        // and the final resolveSize stay within the cap.
        if (maxHeight != null) {
            h = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        }
        val wMeasure = View.MeasureSpec.getSize(widthMeasureSpec)
        val hMeasure = View.MeasureSpec.getSize(h)
        // The media always takes the full inner width; only its height is derived.
        val desiredImageWidth = wMeasure - paddingLeft - paddingRight
        val desiredContentHeight = hMeasure - paddingTop - paddingBottom

        // Measure dims
        measureWithMargins(choicesContainer, widthMeasureSpec, h)
        measureChildWithMargins(muteButton, widthMeasureSpec, 0, h, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, 0, h, 0)

        // Title top
        measureChildWithMargins(titleView, widthMeasureSpec, 0, h, 0)
        // The title is measured first with no height used; the bottom row that follows is measured
        // with the title's height counted as used.
        var desiredHeight = 0 + ItemLayout.measuredHeightWithMargins(titleView)

        // Bottom line
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, h, desiredHeight)
        measureChildWithMargins(ctaView, widthMeasureSpec, 0, h, desiredHeight)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, h, desiredHeight)

        val bottomLineHeight: Int
        if (inlineLayout) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, h, desiredHeight)
            desiredHeight += ItemLayout.measuredHeightWithMargins(promotedTextView)

            val logoWidth = ItemLayout.measuredWidthWithMargins(publisherLogoContainer)
            val ctaWidth = ItemLayout.measuredWidthWithMargins(ctaView)
            val overflowWidth = ItemLayout.measuredWidthWithMargins(overflowButton)
            // The advertiser's width is reduced by the logo, CTA and overflow widths, so the
            // bottom row fits on one line.
            measureChildWithMargins(advertiserView, widthMeasureSpec, logoWidth + ctaWidth + overflowWidth, h, desiredHeight)
            bottomLineHeight = maxOf(
                    ItemLayout.measuredHeightWithMargins(publisherLogoContainer),
                    ItemLayout.measuredHeightWithMargins(advertiserView),
                    ItemLayout.measuredHeightWithMargins(ctaView),
                    ItemLayout.measuredHeightWithMargins(overflowButton))

        } else {
            // Bottom line, advertiser above promoted text
            val logoWidth = ItemLayout.measuredWidthWithMargins(publisherLogoContainer)
            val ctaWidth = ItemLayout.measuredWidthWithMargins(ctaView)
            val overflowWidth = ItemLayout.measuredWidthWithMargins(overflowButton)
            measureChildWithMargins(advertiserView, widthMeasureSpec, logoWidth + ctaWidth + overflowWidth, h, desiredHeight)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, logoWidth + ctaWidth + overflowWidth, h, desiredHeight)
            bottomLineHeight = maxOf(
                    ItemLayout.measuredHeightWithMargins(publisherLogoContainer),
                    ItemLayout.measuredHeightWithMargins(advertiserView) + ItemLayout.measuredHeightWithMargins(promotedTextView),
                    ItemLayout.measuredHeightWithMargins(ctaView),
                    ItemLayout.measuredHeightWithMargins(overflowButton))
        }

        desiredHeight += bottomLineHeight

        // Image/Video middle
        var desiredImageHeight = (desiredImageWidth / imageOrVideoAspectRatio).roundToInt()
        val imageOrVideoView = imageOrVideoView
        if (View.MeasureSpec.getMode(h) != View.MeasureSpec.UNSPECIFIED) {
            val margins = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            val heightLeft = desiredContentHeight - desiredHeight - margins.topMargin - margins.bottomMargin
            desiredImageHeight = min(heightLeft, desiredImageHeight)
        }
        // The media is measured EXACTLY, so it fills the computed box whatever its own content
        // size is.
        imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(desiredImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredImageHeight, MeasureSpec.EXACTLY))
        desiredHeight += ItemLayout.measuredHeightWithMargins(imageOrVideoView)

        // Excerpt bottom
        if (View.MeasureSpec.getMode(h) == View.MeasureSpec.UNSPECIFIED) {
            measureWithMargins(excerptView, widthMeasureSpec, h)
            desiredHeight += ItemLayout.measuredHeightWithMargins(excerptView)
        } else {
            val margins = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            // Only whole lines that still fit are allowed. Example: 90 px left with a line height
            // of 40 gives 2 lines; less than one line hides the excerpt.
            val maxLegalMaxLines = (desiredContentHeight - desiredHeight - margins.topMargin - margins.bottomMargin) / excerptView.lineHeight
            if (maxLegalMaxLines < 1) {
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = maxLegalMaxLines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, h, desiredHeight)
                desiredHeight += ItemLayout.measuredHeightWithMargins(excerptView)
            }
        }

        measureWithMargins(dismissButton, widthMeasureSpec, h)

        // resolveSize keeps the result within an EXACTLY or AT_MOST spec, so a capped card never
        // grows past maxHeight.
        desiredHeight = resolveSize(desiredHeight + paddingTop + paddingBottom, h)
        // Uses the wrapper's measured height from this pass, even when the wrapper is GONE.
        collapseDistance = desiredHeight - (dfpWrapper.measuredHeight * 0.5f).toInt()

        // The wrapper shrinks from its top-left corner, the CTA and overflow button from their
        // bottom-right, and the promoted label from its right-middle. These pivots use the sizes
        // from the last layout.
        dfpWrapper.pivotX = 0f
        dfpWrapper.pivotY = 0f

        ctaView.pivotX = ctaView.width.toFloat()
        ctaView.pivotY = ctaView.height.toFloat()

        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()

        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2f

        // The background is measured to the card's final height, so it covers the whole card for
        // whitespace taps.
        measureWithMargins(backgroundView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(wMeasure, desiredHeight)
    }

    /**
     * Offset 0 is the full card and 1 is collapsed. A repeated offset returns at once. The media
     * scales and drops continuously, the text fades near the start, and the labels and buttons
     * jump to their corner targets once the offset passes 0.5.
     */
    private fun applyOffset(offset: Float) {
        if (lastOffset == offset) {
            return
        }
        lastOffset = offset
        val startScale = 1.0f
        val endScale = 0.5f
        val scale = ViewUtils.interpolate(offset, startScale, endScale)

        // fade out Title, publisher logo, excerpt, and advertiser
        val fadeout = offset.coerceAtMost(0.1f)
        val fadein = 1 - ViewUtils.normalize(fadeout, 0f, 0.1f)

        // Offsets below 0.9 are clamped up to 0.9, so the dismiss button's fade only starts
        // changing in the last tenth of the range.
        val dismissFadeIn = ViewUtils.normalize(offset.coerceAtLeast(0.9f), 0.9f, 1f)

        // The promoted label, CTA and overflow button use the text fade near the start, the
        // dismiss fade near the end, and alpha 0 in between, so they are hidden while they jump to
        // the collapsed spot.
        val condition = when {
            offset in 0.0f..0.1f -> fadein
            offset in 0.9f..1f -> dismissFadeIn
            else -> 0f
        }

        dfpWrapper.scaleX = scale
        dfpWrapper.scaleY = scale
        // The drop grows in proportion to the offset, reaching titleOffsetY at offset 1.
        dfpWrapper.translationY = titleOffsetY * offset

        setViewFade(titleView, fadein)
        setViewFade(excerptView, fadein)
        setViewFade(publisherLogoContainer, fadein)
        setViewFade(advertiserView, fadein)

        // Above 0.5 the promoted label jumps straight to its corner position and scale; it is not
        // interpolated.
        promotedTextView.translationX = if (offset <= 0.5f) 0f else promotedOffsetX
        promotedTextView.translationY = if (offset <= 0.5f) 0f else promotedOffsetY
        promotedTextView.scaleX = if (offset <= 0.5f) 1f else promotedScale
        promotedTextView.scaleY = if (offset <= 0.5f) 1f else promotedScale
        promotedTextView.alpha = condition

        // A GONE CTA is skipped; the overflow button below is always changed.
        if (ctaView.visibility != View.GONE) {
            ctaView.translationY = if (offset <= 0.5f) 0f else logoScaleOffset
            ctaView.scaleX = ctaScale
            ctaView.scaleY = ctaScale
            ctaView.alpha = condition
        }

        overflowButton.translationY = if (offset <= 0.5f) 0f else headerOffsetY
        overflowButton.scaleX = headerScale
        overflowButton.scaleY = headerScale
        overflowButton.alpha = condition

        // The play and mute buttons move by the same proportion of their offset, and only while
        // they are shown.
        if (playButton.visibility != View.GONE) {
            playButton.translationY = playButtonOffsetY * offset
        }

        if (muteButton.visibility != View.GONE) {
            muteButton.translationY = playButtonOffsetY * offset
        }

        setViewFade(dismissButton, dismissFadeIn)

    }

    /**
     * GONE views are left alone, so parts bind hid stay hidden. A fully faded view becomes
     * INVISIBLE, which keeps its space but stops it taking taps.
     */
    private fun setViewFade(view: View, arbitraryFade: Float) {
        if (view.visibility != View.GONE) {
            view.alpha = arbitraryFade
            view.visibility = if (arbitraryFade == 0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Each call adds click listeners and replaces the lifecycle callbacks on the given controller.
     * The callbacks keep videoPlaying and the play icon current.
     */
    private fun bindVideo(controller: VideoController) {
        // The play and mute controls appear only when controller.isCustomControlsEnabled is true.
        // Otherwise they stay GONE as reset by bind.
        if (controller.isCustomControlsEnabled) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener {
                // The icon is chosen from controller.isMuted before the toggle passes
                // !controller.isMuted to mute().
                muteButton.setImageDrawable(ViewUtils.getDrawableCompat(context, if (controller.isMuted) DrawableRes.ic_volume_on else DrawableRes.ic_volume_off))
                controller.mute(!controller.isMuted)
            }
            playButton.visibility = View.VISIBLE
            playButton.setOnClickListener {
                if (videoPlaying) {
                    controller.pause()
                } else {
                    controller.play()
                }
            }
        }
        controller.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(ViewUtils.getDrawableCompat(context, DrawableRes.ic_play))
                // The end of the video dismisses the floater at the flint ad's position, the same
                // path the dismiss button uses.
                val flintAd = adItem.flintAd
                if (flintAd != null) {
                    val position = flintAd.position
                    onFloaterDismissListener?.onDismiss(position)
                }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(ViewUtils.getDrawableCompat(context, DrawableRes.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(ViewUtils.getDrawableCompat(context, DrawableRes.ic_pause))
                super.onVideoPlay()
            }

            // Unlike play, a start sets videoPlaying without changing the play button's icon.
            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        })
    }


    // Handle clicks for custom template ads.
    private fun reportAdClick(ad: NativeCustomFormatAd, assetName: String) {
        // AdManager handles the click with the item's source URL and logs the click trackers. The
        // Google custom format ad then receives the asset name, so each network records the tap.
        val activity = ActivityUtils.getFlipboardActivity(this)
        AdManager.handleAdClick(activity, null, adItem.flintAd, contentItem.getSourceURL())
        AdManager.logAdClick(contentItem.clickValue, contentItem.getClickTrackingUrls(), contentItem.flintAd, FlipboardManager.instance.isBoxer)
        ad.performClick(assetName)
    }

    companion object {
        /**
         * Defaults: video disabled and no height cap. The card matches its parent's width and
         * wraps its content's height, which onMeasure then computes.
         */
        fun create(
                context: Context,
                layoutId: Int = LayoutRes.native_ad_item,
                inlineLayout: Boolean = false,
                videoEnabled: Boolean = false,
                maxHeight: Int? = null
        ): NativeAdItemView {
            val view = NativeAdItemView(context, layoutId, inlineLayout, maxHeight)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.videoEnabled = videoEnabled
            return view
        }
    }
}
