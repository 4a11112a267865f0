/*
 * Shows one feed item as a card with a title, an excerpt, an attribution, an optional image and a
 * row of buttons. bind copies text, images and listeners from the item and section into the
 * inflated child views. onMeasure then picks one of six ImageLayout arrangements from the space it
 * is given and the image's original size, styles and measures the children for that arrangement,
 * and stores the choice in imageLayout. onLayout reads that stored choice and stacks the children
 * with the ItemLayout helpers, so measure must run before layout. bind must also run before
 * measure, because onMeasure reads the lateinit feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.feed.ActivityUtils
import flipboard.service.AppConfig
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.ItemLayout
import flipboard.gui.bindView
import flipboard.gui.lazyViewColor
import flipboard.gui.lazyViewDimen
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.FlipboardLog
import res.ColorRes
import res.ColorRes2
import res.DimenRes
import res.IdRes
import res.LayoutRes
import util.ViewUtils
import java.util.Locale

/**
 * A view that displays a [flipboard.model.FeedItem] with an image, a title, an excerpt, and a couple of buttons
 * (flip and overflow).

 * It supports several different ways to lay out the image and title with respect to each other.

 * The layout used is chosen in [onMeasure] from the available size and the size of the image.
 */
class FeedItemCardView(context: Context) : ItemLayout(context), ItemView {

    /**
     * Child views bound by id through bindView; the ids belong to the item_card layout that init
     * inflates into this card, and onMeasure and onLayout size and place these same instances for
     * every ImageLayout.
     */
    private val excerptTextView: FLStaticTextView by bindView(this, IdRes.excerpt_text)
    private val imageView: FLMediaViewGroup by bindView(this, IdRes.image)
    private val imageAttributionTextView: TextView by bindView(this, IdRes.image_attribution_text)
    private val titleTextView: TextView by bindView(this, IdRes.title_text)
    private val buttonsContainerView: ViewGroup by bindView(this, IdRes.buttons_container)
    private val flipButton: FLChameleonImageView by bindView(this, IdRes.flip_button)
    private val overflowButton: FLChameleonImageView by bindView(this, IdRes.overflow_button)

    /**
     * gap is the spacing that several layouts put between columns and rows. The title gets
     * colorTitle in most layouts and colorTitleInverted only in FULL_BLEED, where the title sits
     * on top of the image.
     */
    private val gap by lazyViewDimen(this, DimenRes.gap)
    private val colorTitle: Int = ViewUtils.getColor(context, ColorRes.title_color)
    private val colorTitleInverted by lazyViewColor(this, ColorRes2.title_inverted_color)

    /**
     * Both listeners are handed to imageView in bind and forward to this card's performClick and
     * performLongClick, so a tap on the media acts like a tap on the card itself.
     */
    private val clickListener = View.OnClickListener { this.handleClick(it) }
    private val longClickListener = View.OnLongClickListener { this.handleLongClick(it) }

    private val attributionView: AttributionTablet by bindView(this, IdRes.attribution)

    /**
     * Set only by bind; onMeasure reads it through getItem, so measuring a card before its first
     * successful bind throws an uninitialized-property exception.
     */
    private lateinit var feedItem: FeedItem
    /**
     * When true, onMeasure picks FULL_BLEED or FULL_BLEED_ONE_UP instead of sizing the image by
     * aspect ratio, provided there is content space and the image has positive original
     * dimensions.
     */
    var mustFullBleed: Boolean = false
    /**
     * Only consulted when mustFullBleed is set, where it selects FULL_BLEED_ONE_UP over
     * FULL_BLEED.
     */
    private var oneUp: Boolean = false

    /**
     * Chosen in onMeasure and read in onLayout; it starts as NO_IMAGE and keeps the last measured
     * choice until the next measure pass.
     */
    private var imageLayout = ImageLayout.NO_IMAGE

    /**
     * The card inflates its own children and pads all four sides by the same padding dimension.
     * clipToPadding is off so that children placed into the padding, such as the full-bleed image
     * laid out at 0,0, are still drawn there.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.item_card, this)

        val margin = resources.getDimensionPixelSize(DimenRes.padding)
        setPadding(margin, margin, margin, margin)
        clipToPadding = false
    }

    /**
     * A long press on the image becomes a long press on the whole card, and the card's result is
     * returned as the handled flag.
     */
    private fun handleLongClick(v: View): Boolean {
        return this.performLongClick()
    }

    /**
     * Shows the overflow options for the item and section captured in bind, passing overflowButton
     * and fromOverflowButton = true to FeedItemActions.
     */
    private fun handleOverflowClick(feedItem: FeedItem, section: Section, view: View) {
        FeedItemActions.showOverflowOptions(ActivityUtils.getFlipboardActivity(this),
                overflowButton, feedItem, section, fromOverflowButton = true)
    }

    /**
     * onMeasure writes margins through this cast, so every child it touches must carry
     * MarginLayoutParams from the inflated layout, or a ClassCastException is thrown.
     */
    private fun getMarginParams(view: View): ViewGroup.MarginLayoutParams {
        return view.layoutParams as ViewGroup.MarginLayoutParams
    }

    private fun handleClick(view: View) {
        this.performClick()
    }

    /**
     * Only id 0 resolves to a view, the flip button, through getViewAt; for any other id getViewAt
     * returns null and the listener is dropped.
     */
    override fun setClickListener(id: Int, clickListener: View.OnClickListener) {
        getViewAt(id)?.setOnClickListener(clickListener)
    }

    /**
     * Reads the lateinit item, so calling this before the first successful bind throws.
     */
    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Does nothing if either section or item is null, which leaves the views with whatever the
     * previous bind set. Otherwise it fills text, images and button state; size and arrangement
     * wait for the next measure pass.
     */
    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }

        feedItem = item

        // The card and both text views get the direction derived from the item's language, so text
        // and relative START and END resolution in these views can follow right-to-left items.
        val layoutDirection = FlipboardLog.layoutDirectionFor(item.language)
        this.layoutDirection = layoutDirection
        titleTextView.layoutDirection = layoutDirection
        excerptTextView.layoutDirection = layoutDirection

        ViewUtils.setText(titleTextView, item.strippedTitle)
        // The stripped excerpt is preferred, with the primary item's plain text used when it is
        // null; a null or whitespace-only result hides the excerpt entirely.
        var excerptText = item.strippedExcerptText ?: item.primaryItem.plainText
        if (excerptText == null || excerptText.isBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            // A non-blank section label is joined to the excerpt with a bullet separator, e.g.
            // label Tech and excerpt New phone become Tech • New phone.
            val label = ItemTextFormatter.sectionLabel(section, item)
            if (label != null && !label.isBlank()) {
                excerptText = label + " " + '\u2022' + " " + excerptText
            }
            excerptTextView.setTextWithLanguage(excerptText, item.language)
            excerptTextView.visibility = View.VISIBLE
        }

        val image = item.availableImage
        if (image != null) {
            // When getCroppableImages(4) returns an empty list, the single availableImage is used
            // instead, so imageView is always given at least one image here.
            val croppableImages = item.getCroppableImages(4)
            val imageList = if (croppableImages.isEmpty()) listOf<Image>(image) else croppableImages
            imageView.setImages(imageList, clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            val imageAttribution = item.imageAttribution
            // The attribution text is upper-cased with the device's default locale before it is
            // shown.
            ViewUtils.setText(imageAttributionTextView, imageAttribution?.uppercase(Locale.getDefault()))
        } else {
            // Without an image both the media view and its attribution are hidden; onMeasure also
            // falls back to NO_IMAGE on its own because availableImage is null.
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)
        // The flip button shows only when the item allows sharing its link. The overflow listener
        // is replaced on every bind so that it captures the current item and section.
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        overflowButton.setOnClickListener { v -> handleOverflowClick(item, section, v) }
    }

    /**
     * Reports the flag as the owner set it; it does not reflect the layout onMeasure actually
     * chose, which can still be NO_IMAGE.
     */
    fun isFullBleed(): Boolean {
        return mustFullBleed
    }

    /**
     * Places children for the imageLayout picked by the last onMeasure. left, top, right and
     * bottom are the content bounds in the card's own coordinates. Each layoutFromTop or
     * layoutFromBottom call returns a height, which is added to or subtracted from the running
     * edge h so that the next child stacks against it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        // r - l is the card width, so right is the inner right edge measured from the card's left;
        // e.g. width 400 with 16 padding gives right 384.
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        when (imageLayout) {
            FeedItemCardView.ImageLayout.NO_IMAGE -> {
                // +-------------+
                // |   T  B      |
                // +-------------+
                // | attribution |
                // +-------------+
                // | E >>>>>>>>> |
                // +-------------+
                var h = top
                // Title and buttons share one row, which advances h by the taller of the two
                // heights.
                var H = maxOf(
                        ItemLayout.layoutFromTop(titleTextView, h, left, right, Gravity.START),
                        ItemLayout.layoutFromTop(buttonsContainerView, h, left, right, Gravity.END)
                )
                h += H

                H = ItemLayout.layoutFromTop(attributionView, h, left, right, Gravity.CENTER_HORIZONTAL)
                h += H

                ItemLayout.layoutFromTop(excerptTextView, h, left, right, Gravity.CENTER_HORIZONTAL)
            }

            FeedItemCardView.ImageLayout.FULL_BLEED -> {
                // The image ignores padding and starts at 0,0 so it reaches the card edges; h
                // becomes its bottom edge.
                var h = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, h)

                // Attribution and buttons are stacked upward from the image's bottom edge and the
                // title above them, so all three overlap the image; that is why the FULL_BLEED
                // branch of onMeasure sets inverted colours.
                var H = maxOf(
                        ItemLayout.layoutFromBottom(attributionView, h, left, right, Gravity.START),
                        ItemLayout.layoutFromBottom(buttonsContainerView, h, left, right, Gravity.END)
                )
                h -= H
                ItemLayout.layoutFromBottom(titleTextView, h, left, right, Gravity.START)

                // below the image again
                h = imageView.measuredHeight
                H = ItemLayout.layoutFromTop(imageAttributionTextView, h, left, right, Gravity.END)
                h += H
                ItemLayout.layoutFromTop(excerptTextView, h, left, right, Gravity.CENTER_HORIZONTAL)
            }

            FeedItemCardView.ImageLayout.FULL_BLEED_ONE_UP -> {
                var h = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, h)

                // In the one-up variant only the buttons sit on the image, bottom-aligned at its
                // lower edge, while title and attribution start below the image.
                ItemLayout.layoutFromBottom(buttonsContainerView, h, left, right, Gravity.END)

                var H = ItemLayout.layoutFromTop(titleTextView, h, left, right, Gravity.START)
                h += H
                ItemLayout.layoutFromTop(attributionView, h, left, right, Gravity.START)

                // below the image again
                h = imageView.measuredHeight
                H = ItemLayout.layoutFromTop(imageAttributionTextView, h, left, right, Gravity.END)
                h += H
                ItemLayout.layoutFromTop(excerptTextView, h, left, right, Gravity.END)
            }

            FeedItemCardView.ImageLayout.IMAGE_TOP -> {
                // +-------------+
                // |   I         |
                // |        IA   |
                // |   T  B      |
                // | attribution |
                // |   E >>>>>>  |
                // +-------------+

                var h = top
                // The image is the first centered row under the top padding, and its attribution
                // follows at the END side before the title and buttons row.
                var H = ItemLayout.layoutFromTop(imageView, h, left, right, Gravity.CENTER_HORIZONTAL)
                h += H
                H = ItemLayout.layoutFromTop(imageAttributionTextView, h, left, right, Gravity.END)
                h += H

                H = maxOf(
                        ItemLayout.layoutFromTop(titleTextView, h, left, right, Gravity.START),
                        ItemLayout.layoutFromTop(buttonsContainerView, h, left, right, Gravity.END)
                )
                h += H
                H = ItemLayout.layoutFromTop(attributionView, h, left, right, Gravity.CENTER_HORIZONTAL)
                h += H
                ItemLayout.layoutFromTop(excerptTextView, h, left, right, Gravity.CENTER_HORIZONTAL)
            }

            FeedItemCardView.ImageLayout.IMAGE_RIGHT -> {
                // +-------------+
                // |   T B       |
                // | attribution |
                // |   E >>>>>   |
                // |             | I
                // |        IA   |
                // |             |
                // +-------------+
                var h = top
                var H = maxOf(
                        ItemLayout.layoutFromTop(titleTextView, h, left, right, Gravity.START),
                        ItemLayout.layoutFromTop(buttonsContainerView, h, left, right, Gravity.END)
                )
                h += H
                H = ItemLayout.layoutFromTop(attributionView, h, left, right, Gravity.CENTER_HORIZONTAL)
                h += H
                ItemLayout.layoutFromTop(excerptTextView, h, left, right, Gravity.CENTER_HORIZONTAL)
                // The image is placed at the END side starting at the same h as the excerpt, with
                // its attribution directly below the image.
                H = ItemLayout.layoutFromTop(imageView, h, left, right, Gravity.END)
                h += H
                ItemLayout.layoutFromTop(imageAttributionTextView, h, left, right, Gravity.END)
            }

            FeedItemCardView.ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                var h = top
                var H = ItemLayout.layoutFromTop(titleTextView, h, left, right, Gravity.START)
                h += H
                H = ItemLayout.layoutFromTop(attributionView, h, left, right, Gravity.START)
                h += H
                ItemLayout.layoutFromTop(excerptTextView, h, left, right, Gravity.START)

                // The image is pinned to the top at the END side and its attribution to the bottom
                // edge, while the text column runs down from the top at START; the buttons also
                // start at the top END corner.
                ItemLayout.layoutFromTop(imageView, top, left, right, Gravity.END)
                ItemLayout.layoutFromBottom(imageAttributionTextView, bottom, left, right, Gravity.END)

                ItemLayout.layoutFromTop(buttonsContainerView, top, left, right, Gravity.END)
            }
        }
    }

    /**
     * Derives every size from the spec sizes whatever their modes, then picks the title text size
     * and the ImageLayout, clears margins, and styles and measures the children for that layout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
        val layoutHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Content area inside the padding, in pixels; it is divided by density below so that it
        // can be compared with dp thresholds.
        val availableWidth = layoutWidth - paddingLeft - paddingRight
        val availableHeight = layoutHeight - paddingTop - paddingBottom

        val density = resources.displayMetrics.density
        val effectiveWidth = availableWidth / density
        val effectiveHeight = availableHeight / density
        val textSize: Int
        val titleSize = titleTextView.text.length
        // Small text is used if the area is under 300 x 271 dp or the title, as set by bind,
        // exceeds 100 characters; large text needs more than 500 dp of width, more than 271 dp of
        // height and under 60 characters. Example: at density 2, 1100 x 600 px (550 x 300 dp) with
        // a 40-character title gives large; the same title at 900 px width (450 dp) gives medium.
        if (effectiveWidth < 300f || effectiveHeight < 271f || titleSize > 100) {
            textSize = DimenRes.title_text_size_small
        } else if (effectiveWidth > 500f && effectiveHeight > 271f && titleSize < 60) {
            textSize = DimenRes.title_text_size_large
        } else {
            textSize = DimenRes.title_text_size_medium
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(textSize).toFloat())

        val image = getItem().availableImage
        // NO_IMAGE is chosen when there is no content space, no image, or the image's original
        // size is zero or negative; this also keeps those dimensions out of the divisions below.
        imageLayout = if (availableWidth <= 0 || availableHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            FeedItemCardView.ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) FeedItemCardView.ImageLayout.FULL_BLEED_ONE_UP else FeedItemCardView.ImageLayout.FULL_BLEED
        } else {
            val ow = image.original_width
            val oh = image.original_height
            // isSkinny means the view is more than twice as wide for its height as the image is.
            // Example: an 800 x 200 px area (ratio 4) with a square image (ratio 1) gives 4 > 2,
            // so skinny.
            val viewAspectRatio = availableWidth.toFloat() / availableHeight
            val imageAspectRatio = ow.toFloat() / oh
            val isSkinny = viewAspectRatio / imageAspectRatio > 2f
            // This is the height left under the image if it were scaled to the full content width.
            // Example: a 600 x 1000 px area with a 1200 x 600 image gives 1000 - 600 * 600 / 1200
            // = 700 px, which is 350 dp at density 2.
            val emptySpaceBelowImage = availableHeight - oh * availableWidth / ow.toFloat()
            // IMAGE_TOP needs more than 240 dp left under a full-width image, a landscape
            // original, and an original width above a third of the content width; the 1200 x 600
            // example passes all three. Otherwise skinny views get IMAGE_RIGHT_FULL_HEIGHT and all
            // others IMAGE_RIGHT.
            if (emptySpaceBelowImage / density > 240 && ow > oh && ow > availableWidth / 3f) {
                FeedItemCardView.ImageLayout.IMAGE_TOP
            } else if (isSkinny) {
                FeedItemCardView.ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                FeedItemCardView.ImageLayout.IMAGE_RIGHT
            }
        }

        // Margins are cleared first because each branch sets its own and the same params objects
        // survive across measure passes; without this, a margin from an earlier layout choice
        // would carry into a later one.
        getMarginParams(titleTextView).setMargins(0, 0, 0, 0)
        getMarginParams(excerptTextView).setMargins(0, 0, 0, 0)
        getMarginParams(buttonsContainerView).setMargins(0, 0, 0, 0)
        when (imageLayout) {
            FeedItemCardView.ImageLayout.NO_IMAGE -> {
                // +-------------+
                // |   T  B      |
                // +-------------+
                // | attribution |
                // +-------------+
                // | E>>>>>>>>>> |
                // +-------------+

                // prepare
                attributionView.setInverted(false)
                FlipboardLog.setIconState(flipButton, false, false)
                FlipboardLog.setIconState(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                // The left gap separates the buttons from the title, whose width budget is then
                // reduced by the buttons' used width.
                getMarginParams(buttonsContainerView).setMargins(gap, 0, 0, 0)

                // column 1: T + buttons
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Buttons are measured first because the title's width budget subtracts their used
                // width.
                measureChildWithMargins(titleTextView, widthMeasureSpec, ItemLayout.getWidthUsed(buttonsContainerView), heightMeasureSpec, 0)

                // column 1: attribution
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                // The excerpt gets the height left after the taller of title or buttons plus the
                // attribution.
                var heightUsed = maxOf(ItemLayout.getHeightUsed(buttonsContainerView), ItemLayout.getHeightUsed(titleTextView)) +
                        ItemLayout.getHeightUsed(attributionView)

                // E
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, heightUsed)
            }

            // Text drawn over the image uses inverted styling for the title, attribution and
            // icons, and the image gets a foreground drawable; the excerpt below the image gets a
            // top gap.
            FeedItemCardView.ImageLayout.FULL_BLEED -> {
                // preparation
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ColorRes2.image_foreground))
                attributionView.setInverted(true)
                FlipboardLog.setIconState(flipButton, true, false)
                FlipboardLog.setIconState(overflowButton, true, false)

                titleTextView.setTextColor(colorTitleInverted)
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).setMargins(gap, 0, 0, gap)
                var heightUsed: Int

                // image
                ItemLayout.measureView(imageView,
                        MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(4 * layoutHeight / 5, MeasureSpec.AT_MOST)
                )
                // The image was measured at the exact full card width, ignoring padding, and at
                // most four fifths of the card height. heightUsed covers image plus image
                // attribution, which the excerpt beneath must leave free together with the bottom
                // padding.
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                heightUsed = ItemLayout.getHeightUsed(imageView) + ItemLayout.getHeightUsed(imageAttributionTextView)

                // E
                ItemLayout.measureViewWithUsed(excerptTextView,
                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                        0,
                        MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST),
                        heightUsed + paddingBottom
                )

                // T, buttons, and attribution
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution shares the image's bottom row with the buttons, so its width
                // excludes the buttons' used width; the title is measured against the full width.
                measureChildWithMargins(attributionView, widthMeasureSpec, ItemLayout.getWidthUsed(buttonsContainerView), heightMeasureSpec, 0)
                measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }

            // Uses the same image foreground as FULL_BLEED, but text keeps normal colours because
            // title and attribution sit below the image.
            FeedItemCardView.ImageLayout.FULL_BLEED_ONE_UP -> {
                // preparation
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ColorRes2.image_foreground))
                attributionView.setInverted(false)
                FlipboardLog.setIconState(flipButton, true, false)
                FlipboardLog.setIconState(overflowButton, true, false)

                titleTextView.setTextColor(colorTitle)
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).bottomMargin = gap
                var heightUsed = 0
                var widthSpec: Int

                // buttons
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // attribution and title in a narrow column, then the image at full width

                widthSpec = MeasureSpec.makeMeasureSpec((availableWidth - gap) / 2, MeasureSpec.EXACTLY)
                // Attribution and title are measured into a half column of (availableWidth - gap)
                // / 2, e.g. 620 px with a 20 px gap gives 300 px, and their heights accumulate in
                // heightUsed.
                ItemLayout.measureView(attributionView, widthSpec, heightMeasureSpec) // first column (narrow)
                heightUsed += ItemLayout.getHeightUsed(attributionView)
                ItemLayout.measureViewWithUsed(titleTextView, widthSpec, 0, heightMeasureSpec, heightUsed) // first column (narrow)
                heightUsed += ItemLayout.getHeightUsed(titleTextView)
                // The image then takes the exact full card width and whatever height the two text
                // rows left.
                ItemLayout.measureViewWithUsed(imageView,
                        MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
                        0,
                        heightMeasureSpec, heightUsed) // beginning of second column (wide)
                // The image attribution and excerpt share the half-column width, capped in height
                // by what remains below the image and above the bottom padding.
                val heightSpec = MeasureSpec.makeMeasureSpec(layoutHeight - ItemLayout.getHeightUsed(imageView) - paddingBottom, MeasureSpec.AT_MOST)
                ItemLayout.measureView(imageAttributionTextView, widthSpec, heightSpec)
                ItemLayout.measureViewWithUsed(excerptTextView, widthSpec, 0, heightSpec, ItemLayout.getHeightUsed(imageAttributionTextView))
            }

            FeedItemCardView.ImageLayout.IMAGE_TOP -> {
                // +-------------+
                // |   image     |
                // |        attr |
                // |   T  B      |
                // | attribution |
                // |   E>>>>>>   |
                // +-------------+

                // Prepare
                imageView.setMediaViewGroupForeground(null)
                // IMAGE_TOP keeps normal colours and no foreground, and puts gaps above the title
                // and buttons to separate them from the image.
                attributionView.setInverted(false)
                FlipboardLog.setIconState(flipButton, false, false)
                FlipboardLog.setIconState(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(buttonsContainerView).setMargins(gap, gap, 0, 0)
                var heightUsed: Int

                // I
                ItemLayout.measureView(imageView, MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(3 * availableHeight / 5, MeasureSpec.AT_MOST))
                // IA
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                // The image is exactly the content width and at most three fifths of the content
                // height; heightUsed sums the image and image attribution rows before the text
                // below them is measured.
                heightUsed = ItemLayout.getHeightUsed(imageView) + ItemLayout.getHeightUsed(imageAttributionTextView)

                // attribution
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, heightUsed)
                heightUsed += ItemLayout.getHeightUsed(attributionView)

                // T and B
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Title and buttons are measured after the attribution, so the title's height
                // budget already excludes the image, image attribution and attribution rows.
                measureChildWithMargins(titleTextView, widthMeasureSpec, ItemLayout.getWidthUsed(buttonsContainerView), heightMeasureSpec, heightUsed)
                heightUsed += maxOf(ItemLayout.getHeightUsed(buttonsContainerView), ItemLayout.getHeightUsed(titleTextView))

                // E
                measureChildWithMargins(excerptTextView, widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        heightUsed)
            }

            FeedItemCardView.ImageLayout.IMAGE_RIGHT -> {
                // +-------------+
                // |   T B       |
                // | attribution |
                // |   E >>>>>   |
                // |             | I
                // |        IA   |
                // |             |
                // +-------------+

                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                FlipboardLog.setIconState(flipButton, false, false)
                FlipboardLog.setIconState(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(buttonsContainerView).setMargins(gap, 0, 0, 0)

                // first column: B, attribution and T
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                // columnHeightUsed tracks the text column: the attribution first, then the taller
                // of title or buttons.
                var columnHeightUsed = ItemLayout.getHeightUsed(attributionView)

                measureChildWithMargins(titleTextView, widthMeasureSpec, ItemLayout.getWidthUsed(buttonsContainerView), heightMeasureSpec, columnHeightUsed)
                columnHeightUsed += maxOf(ItemLayout.getHeightUsed(buttonsContainerView), ItemLayout.getHeightUsed(titleTextView))

                // leftover space
                val width = (availableWidth - gap) / 2
                // The image box is half the width minus the gap, with whatever height the text
                // column left. Example: availableWidth 620, gap 20 and 400 px left give a 300 x
                // 400 box.
                val height = availableHeight - columnHeightUsed
                var widthUsed: Int
                var heightUsed: Int

                // image is non-null here because IMAGE_RIGHT is only chosen when availableImage
                // was non-null; aspectRatio is treated as width over height.
                val aspectRatio = image!!.aspectRatio()
                // The image ratio is compared with the box ratio. With the 300 x 400 box (0.75),
                // an aspect of 1.5 fits the width and gives 300 x 200, while an aspect of 0.25
                // fits the height and gives 100 x 400.
                if (aspectRatio >= width.toFloat() / height) {
                    // wide image: takes the full width, height follows from the aspect ratio
                    widthUsed = width
                    heightUsed = (width / aspectRatio).toInt()
                } else {
                    // tall image: takes the full height, width follows from the aspect ratio
                    heightUsed = height
                    widthUsed = (height * aspectRatio).toInt()
                    // A tall image narrower than 120 px after fitting hides both the image and its
                    // attribution, as in the 0.25 example where the width is 100.
                    if (widthUsed < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }

                // image
                ItemLayout.measureView(imageView, MeasureSpec.makeMeasureSpec(widthUsed, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightUsed, MeasureSpec.EXACTLY))
                // The used size is read back after measuring, so the attribution width and the
                // excerpt's positionAt arguments use the image's actual size.
                widthUsed = ItemLayout.getWidthUsed(imageView)
                heightUsed = ItemLayout.getHeightUsed(imageView)

                // image attribution
                ItemLayout.measureViewWithUsed(imageAttributionTextView, MeasureSpec.makeMeasureSpec(widthUsed, MeasureSpec.AT_MOST), 0,
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST), columnHeightUsed + heightUsed)
                // heightUsed now spans the image plus its attribution; it is passed to positionAt
                // together with the horizontal offset availableWidth - (gap + widthUsed).
                heightUsed += ItemLayout.getHeightUsed(imageAttributionTextView)

                // excerpt
                // first, compute position in upper right
                excerptTextView.positionAt(FLStaticTextView.Anchor.TOP_RIGHT, availableWidth - (gap + widthUsed), heightUsed)

                // then, layout left column
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, columnHeightUsed)
            }

            FeedItemCardView.ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // preparation
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ColorRes2.image_foreground))
                attributionView.setInverted(false)
                FlipboardLog.setIconState(flipButton, true, false)
                FlipboardLog.setIconState(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(buttonsContainerView).setMargins(0, gap, gap, 0)

                // B
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // I and IA
                val availableImageWidth: Int
                // run scopes the temporary specs: the image column is at most half the width minus
                // the gap and at most the full content height.
                run {
                    val widthSpec = MeasureSpec.makeMeasureSpec((availableWidth - gap) / 2, MeasureSpec.AT_MOST)
                    val heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST)
                    ItemLayout.measureView(imageAttributionTextView, widthSpec, heightSpec)
                    // The attribution is measured first only to learn its height, so the image
                    // gets the height that remains; the attribution is then measured again, capped
                    // at the image's used width.
                    ItemLayout.measureViewWithUsed(imageView, widthSpec, 0, heightSpec, ItemLayout.getHeightUsed(imageAttributionTextView))
                    availableImageWidth = ItemLayout.getWidthUsed(imageView)
                    ItemLayout.measureView(imageAttributionTextView, MeasureSpec.makeMeasureSpec(availableImageWidth, MeasureSpec.AT_MOST), heightSpec)

                    // first column
                    measureChildWithMargins(attributionView, widthMeasureSpec,
                            availableImageWidth + gap,
                            heightMeasureSpec,
                            0)
                }

                // first column: attribution
                var columnHeightUsed = ItemLayout.getHeightUsed(attributionView)

                // T
                measureChildWithMargins(titleTextView, widthMeasureSpec,
                        availableImageWidth + gap,
                        heightMeasureSpec,
                        columnHeightUsed)
                // Title and excerpt, like the attribution, give up availableImageWidth + gap of
                // width, so the whole text column stays beside the image; the excerpt's height
                // budget is what the attribution and title leave.
                columnHeightUsed += ItemLayout.getHeightUsed(titleTextView)

                // E
                measureChildWithMargins(excerptTextView, widthMeasureSpec,
                        availableImageWidth + gap,
                        heightMeasureSpec,
                        columnHeightUsed)
            }
        }
        // The card always takes the full spec sizes, even under AT_MOST or UNSPECIFIED, so its
        // parent alone decides the card's size.
        setMeasuredDimension(layoutWidth, layoutHeight)
    }

    /**
     * Returns false for every index.
     */
    fun isDividerVisible(index: Int): Boolean {
        return false
    }

    /**
     * The card is its own item view, so this returns the card itself.
     */
    override fun getView(): FeedItemCardView {
        return this
    }

    /**
     * The six arrangements onMeasure chooses between; onLayout handles each one in its own when
     * branch.
     */
    private enum class ImageLayout {
        NO_IMAGE, FULL_BLEED, FULL_BLEED_ONE_UP, IMAGE_TOP, IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Takes effect at the next measure pass, and only while mustFullBleed is set.
     */
    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    /**
     * Index 0 maps to the flip button and every other index to null, which setClickListener relies
     * on.
     */
    fun getViewAt(index: Int): View? {
        return if (index != 0) {
            null
        } else flipButton
    }

    companion object
}
