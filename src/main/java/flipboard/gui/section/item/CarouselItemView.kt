/*
 * Renders one carousel page: a full-size image for single-page image items, with image or text
 * overlays on top of it. Only overlays whose targetMultipageIndex matches this page are shown.
 * Call setSize and setIndex before bind, because bind reads the stored heights to scale the image
 * and reads pageIndex to pick overlays. Overlay image views are collected in mediaViews so that
 * setCarouselPageActive can switch them on or off. A click on an overlay goes to ad handling when
 * the item carries a flintAd; otherwise it goes to the URL handler or to a plain view intent.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageManager
import app.feed.ActivityUtils
import oh.ViewabilityCheck
import res.ColorRes
import ui.IntentUtil
import ui.ViewUtils

class CarouselItemView(context: Context) : FrameLayout(context), ItemView, CarouselPage {
    private lateinit var feedItem: FeedItem

    private var headerHeight: Int = 0
    /**
     * Falls back to the full screen height until setSize supplies the real layout height.
     */
    private var layoutHeight: Int = IntentUtil.screenHeight()
    /**
     * Stays at -1 until setIndex is called, so until then only overlays whose target index is -1
     * match.
     */
    private var pageIndex: Int = -1
    private lateinit var section: Section
    /**
     * Overlay font sizes are multiplied by this factor, so a fontSize of 20 becomes 18 dip.
     */
    private val fontScale = 0.9

    // minimum spacing between text and edge of the item view
    private val margin = 12

    /**
     * Holds only overlay image views, not the main item image; bind clears it before adding
     * overlays again.
     */
    private var mediaViews = emptyList<FLMediaView>()

    init {
        // Starts transparent (color 0); bind replaces this only when the item image fails the
        // bounds check.
        this.background = ColorDrawable(0)
    }

    fun setSize(headerHeight: Int, layoutHeight: Int) {
        this.headerHeight = headerHeight
        this.layoutHeight = layoutHeight
    }

    fun setIndex(index: Int) {
        pageIndex = index
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        if (item.isImage && !item.isMultiPage) {
            val originalHeight = item.image?.original_height
            val originalWidth = item.image?.original_width
            // The image area covers the header as well as the layout, so both heights are added.
            val carouselHeight = layoutHeight + headerHeight
            val carouselWidth = IntentUtil.screenWidth()
            val imageView = FLMediaView(context)
            val imageRequest = ImageManager.create(context).loadImage(item.image)
            if (originalWidth != null && originalHeight != null) {
                val imageRatio = originalWidth / originalHeight.toFloat()
                val containerRatio = carouselWidth / carouselHeight.toFloat()
                // Picks the scale factor from the aspect ratios. For example, a 1000x500 image has
                // ratio 2.0 and a 1080x1920 container has 0.5625; the image is wider, so scale =
                // 1920/500 = 3.84.
                val scale = if (imageRatio > containerRatio) {
                    carouselHeight / originalHeight.toFloat()
                } else {
                    carouselWidth / originalWidth.toFloat()
                }
                // If isInsideBounds rejects the scaled image (with a 25dp value passed in), the
                // image is center-cropped and the background becomes the first dominant color
                // blended with image_background_blend, or black when there are no colors.
                if (!ViewabilityCheck.isInsideBounds(originalWidth, originalHeight,
                                carouselWidth, carouselHeight, scale,
                                IntentUtil.dpFor(25f, ActivityUtils.getFlipboardActivity(this)))) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageRequest.centerCrop()
                    val colors = item.image?.dominantColors
                    val color = colors?.getOrNull(0)?.let {
                        IntentUtil.blendColor(ViewUtils.getColor(context, ColorRes.image_background_blend), it)
                    } ?: Color.BLACK
                    background = ColorDrawable(color)
                }
                // The image is loaded only when both original dimensions are known; otherwise an
                // empty media view is still added.
                imageRequest.intoMediaView(imageView)
            }
            addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
        }
        mediaViews = emptyList()
        // A null overlay list is treated as empty, so no overlays are added.
        setOverlays(item.overlayCustomizations ?: emptyList())
    }

    /**
     * Only overlay media views change state; the main image view is not in mediaViews.
     */
    override fun setCarouselPageActive(active: Boolean) {
        for (mediaView in mediaViews) {
            mediaView.setActive(active)
        }
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {}

    override fun isSticky(index: Int): Boolean {
        return false
    }

    override fun getView(): CarouselItemView {
        return this
    }

    fun isDetached(): Boolean {
        return false
    }

    private fun handleOverlayClick(carousel: CarouselItemView, url: String, view: View) {
        val flintAd = carousel.getItem().flintAd
        // Ad items are routed through AdManager, which both handles and logs the click, instead of
        // opening the URL directly.
        if (flintAd != null) {
            val activity = ActivityUtils.getFlipboardActivity(carousel)
            AdManager.handleAdClick(activity, carousel.section, flintAd, url)
            AdManager.logAdClick(carousel.getItem().clickValue, carousel.getItem().clickTrackingUrls, flintAd, false)
        } else {
            // When FlipboardUrlHandler reports it did not handle the URL, the URL is opened with a
            // generic ACTION_VIEW intent.
            if (!FlipboardUrlHandler.handleUrl(carousel.context, Uri.parse(url),
                            "advertisement", null)) {
                carousel.context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            }
        }
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            if (overlay.targetMultipageIndex == pageIndex) {
                var overlayView: View? = null
                if (overlay.image != null) {
                    val mediaView = FLMediaView(context).apply {
                        // Images marked noCrop keep their full extent with CENTER_INSIDE; all
                        // others are center-cropped.
                        if (overlay.image.noCrop()) {
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                            ImageManager.create(context).loadImage(overlay.image).intoMediaView(this)
                        } else {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            ImageManager.create(context).loadImage(overlay.image).centerCrop().intoMediaView(this)
                        }
                    }
                    overlayView = mediaView
                    mediaViews = mediaViews + mediaView
                } else if (overlay.text != null) {
                    overlayView = FLStaticTextView(context).apply {
                        setText(overlay.text)
                        if (overlay.fontWeight != null && overlay.fontType != null) {
                            setTypeface(FlipboardManager.instance.getTypefaceByWeight(overlay.fontWeight, overlay.fontType))
                        }
                        setLineSpacingMultiplier(overlay.lineHeightMultiple)
                        setTextColor(ViewUtils.getColor(context, ColorRes.overlay_text))
                        // The scaled size is truncated to an int, so 15 * 0.9 = 13.5 becomes 13.
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt())
                    }
                }

                // An overlay with neither image nor text produces no view and is skipped.
                overlayView?.let { view ->
                    val clickOutURL = overlay.clickOutURL
                    if (clickOutURL != null) {
                        view.setOnClickListener {
                            handleOverlayClick(this, clickOutURL, it)
                        }
                    }
                    val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    // A null or unrecognised alignment string maps to NO_GRAVITY, and the same
                    // rule applies to the horizontal alignment below.
                    val vGravity = when (overlay.verticalAlignment) {
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        "center" -> Gravity.CENTER_VERTICAL
                        else -> Gravity.NO_GRAVITY
                    }

                    val hGravity = when (overlay.horizontalAlignment) {
                        "left" -> Gravity.LEFT
                        "right" -> Gravity.RIGHT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        else -> Gravity.NO_GRAVITY
                    }

                    layoutParams.gravity = hGravity or vGravity
                    var leftInset = overlay.leftInset
                    var rightInset = overlay.rightInset
                    if (hGravity == Gravity.CENTER_HORIZONTAL) {
                        // centered image overlays get no side insets
                        if (overlay.image != null) {
                            rightInset = 0f
                            leftInset = rightInset
                        } else {
                            // Centered text takes the larger inset on both sides, so left 10 and
                            // right 30 become 30 and 30 and the text stays centered.
                            if (rightInset > leftInset) {
                                leftInset = rightInset
                            } else {
                                rightInset = leftInset
                            }
                        }
                    }

                    // Vertical insets are scaled by the ratio of the content height to the screen
                    // height. For example, layout 1800, header 200 and screen 2000 give scale 0.8,
                    // so a topInset of 50 becomes 40 + 12 before it goes to scaledInset.
                    val containerHeight = layoutHeight - headerHeight
                    val scale = containerHeight / IntentUtil.screenHeight().toFloat()
                    layoutParams.apply {
                        // Horizontal insets are not scaled; they are converted from dp after
                        // adding the fixed 12 margin.
                        leftMargin = IntentUtil.dpToPx(leftInset + margin)
                        rightMargin = IntentUtil.dpToPx(rightInset + margin)
                        topMargin = IntentUtil.scaledInset(overlay.topInset * scale + margin, containerHeight)
                        if (vGravity == Gravity.TOP) {
                            // disallow any overlay with TOP gravity from UNDER the header
                            if (topMargin < headerHeight) {
                                topMargin += headerHeight
                            }
                        }
                        bottomMargin = IntentUtil.scaledInset(overlay.bottomInset * scale + margin, containerHeight)

                        // Explicit maximum sizes win. Otherwise image overlays are sized from
                        // their original dimensions, and text overlays keep WRAP_CONTENT.
                        if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                            width = IntentUtil.dpToPx(overlay.imageMaxWidth)
                            height = IntentUtil.scaledInset(overlay.imageMaxHeight, layoutHeight)
                        } else if (overlay.image != null) {
                            val scaleX = IntentUtil.aspectRatio(overlay.image.original_width,
                                    overlay.image.original_height)
                            width = IntentUtil.roundToInt(overlay.image.original_width * scaleX)
                            height = IntentUtil.scaledHeight(overlay.image.original_height * scaleX, layoutHeight)
                        }
                    }
                    addView(view, layoutParams)
                }
            }
        }
    }

}
