/*
 * Shows a Section as a square tile: its title (with a hashtag for topics), a thanks icon, a video
 * or tag badge, and either a sign-in prompt or a cover image. Assigning `section` binds it at
 * once, and attaching to a window subscribes to the section's item events, so a fetch toggles the
 * spinner and rebinds the tile when it ends. Hovering inflates an overlay from a stub that lists
 * up to three item titles on a tint taken from the cover's dominant color. Ending the hover fades
 * the overlay out, and detaching hides it outright. Measurement forces the height to equal the
 * width.
 */
package app.tile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import extensions.getColorCompat
import extensions.getDrawableCompat
import extensions.observeOnMainThread
import feed.bindTo
import feed.isThanksSection
import feed.prependHashtag
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.ItemTextFormatter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import rx.EmptyObserver
import rx.ItemsObserver
import rx.TitlesObserver

class SectionTileView(context: Context) : ConstraintLayout(context) {
    init {
        // The layout is inflated in init, before the bound view properties below are declared, so
        // the ids they look up already exist in this view.
        LayoutInflater.from(context).inflate(R.layout.section_tile_view, this)
    }

    private val titleTextView: TextView by bindView(R.id.title)
    val imageView: FLMediaView by bindView(R.id.image)
    private val subtitleTextView: TextView by bindView(R.id.subtitle)
    private val gradientOverlayView: View by bindView(R.id.gradient_overlay)
    private val iconView: ImageView by bindView(R.id.icon)
    private val spinnerView: ProgressBar by bindView(R.id.spinner)
    private val typeIconView: ImageView by bindView(R.id.type_icon)
    private val hoverViewsStub: ViewStub by bindView(R.id.hover_stub)

    /** A placeholder image resource. */
    var placeholderResId: Int = 0

    /**
     * Assigning null only stores it; the tile keeps whatever it last displayed.
     */
    var section: Section? = null
        set(value) {
            field = value

            value?.let { section ->
                bindSection(section)
                // This reflects a fetch that was already running before the tile was bound.
                setLoadingState(section.isUpdating)
            }
        }

    private var hoverViewHolder: HoverViewHolder? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Events arrive on the main thread. FetchTriggered shows the spinner, while FetchEnded or
        // Error hides it and rebinds, so a newly fetched toc item or image appears. All other
        // events are ignored.
        section?.let { section ->
            section.itemEventBus
                    .events()
                    .observeOnMainThread()
                    .doOnNext { event ->
                        when (event) {
                            is Section.SectionItemEvent.FetchTriggered -> setLoadingState(true)
                            is Section.SectionItemEvent.FetchEnded,
                            is Section.SectionItemEvent.Error -> {
                                setLoadingState(false)
                                bindSection(section)
                            }
                            else -> Unit
                        }
                    }
                    .bindTo(this)
                    .subscribe(EmptyObserver())

            // On every attach, the spinner is cleared and the tile is rebound from the section's
            // current state.
            setLoadingState(false)
            bindSection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This hides the overlay without animation and zeroes its alpha, so a reattached tile
        // doesn't show stale hover titles.
        hoverViewHolder?.resetHover()
    }

    override fun onHoverChanged(hovering: Boolean) {
        super.onHoverChanged(hovering)

        if (hovering) {
            section?.let { section ->
                if (subtitleTextView.visibility != VISIBLE) {
                    // The overlay is used only while the subtitle is hidden, which excludes the
                    // sign-in prompt and the no-image title. The stub is inflated once and the
                    // holder is kept, because a ViewStub can be inflated only a single time.
                    val holder = hoverViewHolder ?: HoverViewHolder(hoverViewsStub.inflate()).also {
                        hoverViewHolder = it
                    }

                    // For a group item, the title comes from its first child, falling back to the
                    // group itself. Null titles become blank and are filtered out, and the list is
                    // capped at the number of title views.
                    section.itemsObservable
                            .flatMap(ItemsObserver())
                            .map { item ->
                                ((if (item.isGroup) item.items?.getOrNull(0) else null) ?: item).let {
                                    ItemTextFormatter.getTitle(it) ?: ""
                                }
                            }
                            .filter { it.isNotBlank() }
                            .take(holder.titleViews.size.toLong()).toList()
                            .doOnSuccess { items ->
                                if (subtitleTextView.visibility == VISIBLE) {
                                    // The subtitle is shown instead, so make sure the hover titles are hidden.
                                    holder.resetHover()
                                    // The subtitle may have become visible through a rebind while
                                    // the titles were loading.
                                    return@doOnSuccess
                                }

                                // Make sure the view is still hovered
                                if (isHovered && section == this.section) {
                                    // Each RGB channel of the first dominant color is capped at
                                    // 128 and given alpha 150. For example, 0xFFE0A040 gives red
                                    // 224→128, green 160→128 and blue 64, so the result is
                                    // argb(150, 128, 128, 64). Without an image or colors,
                                    // background_dark_light is used.
                                    val color = section.tocItem?.availableImage
                                            ?.dominantColors
                                            ?.getOrNull(0)
                                            ?.let { color ->
                                                var red = color shr 16 and 0xFF
                                                var green = color shr 8 and 0xFF
                                                var blue = color and 0xFF
                                                red = red.coerceAtMost(128)
                                                green = green.coerceAtMost(128)
                                                blue = blue.coerceAtMost(128)
                                                Color.argb(150, red, green, blue)
                                            } ?: context.getColorCompat(R.color.background_dark_light)

                                    holder.showHover(items, color)
                                }
                            }
                            .subscribe(TitlesObserver())
                }
            }
        } else {
            // This only fades the alpha to 0. The overlay stays VISIBLE until resetHover runs.
            hoverViewHolder?.hideHover()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is replaced by the width as an exact size, so a 300px-wide tile measures
        // 300×300.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }

    /**
     * Setting isHovered makes View call onHoverChanged when the state flips, which drives the
     * overlay. Enter and exit are consumed by returning true.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                true
            }
            else -> super.onHoverEvent(event)
        }
    }

    /**
     * Hiding the spinner does not bring back the type badge; only bindSection decides whether it
     * is visible.
     */
    private fun setLoadingState(loading: Boolean) {
        spinnerView.visibility = if (loading) View.VISIBLE else View.GONE

        if (loading) {
            typeIconView.visibility = View.GONE
        }
    }

    /**
     * Rebinds every child from scratch, because a reused tile may still show the previous
     * section's image, background or subtitle.
     */
    private fun bindSection(section: Section) {
        imageView.clear()

        val tocRemoteId = section.tocRemoteId

        var title: CharSequence? = section.title
        if (section.isTopic) {
            title = title?.prependHashtag()
        }
        titleTextView.text = title

        if (section.isThanksSection()) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(context.getDrawableCompat(R.drawable.thanks))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        // The video badge takes precedence and is shown untinted. The topic tag is tinted
        // gray_dark. Any other section hides the badge.
        val typeIcon = if (section.meta.videoIcon) {
            typeIconView.imageTintList = null
            R.drawable.badge_video_tab
        } else if (section.isTopic) {
            typeIconView.imageTintList = ColorStateList.valueOf(typeIconView.context.getColorCompat(R.color.gray_dark))
            R.drawable.tag_24
        } else {
            null
        }
        if (typeIcon != null) {
            typeIconView.setImageResource(typeIcon)
        }
        typeIconView.visibility = if (typeIcon != null) View.VISIBLE else View.GONE

        val flipboard = FlipboardManager

        // The sign-in branch applies when the section's service has a config and the user isn't
        // logged in to it. The tile then gets a solid color instead of an image.
        if (flipboard.instance.hasConfigService(tocRemoteId) && !flipboard.instance.currentUser.isLoggedIn(tocRemoteId)) {
            gradientOverlayView.visibility = View.VISIBLE
            val config = flipboard.instance.getConfigService(section.tocRemoteId)
            // The config color is hex without '#'; for example, "1E90FF" is parsed as "#1E90FF".
            // Without it, flip_blue is used.
            setBackgroundColor(config.tocServiceTileColor?.let {
                Color.parseColor("#$it")
            } ?: context.getColorCompat(R.color.flip_blue))

            subtitleTextView.text = config.tocSignInText() ?: context.getString(R.string.section_action_sign_in)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // The overlay is INVISIBLE rather than GONE, so it keeps its layout space until an
            // image load reveals it.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            val placeholder = context.getDrawableCompat(placeholderResId)
            val feedItem = section.tocItem

            imageView.setDrawable(placeholder)

            val briefingSectionImageUrl = section.meta.briefingSectionImageUrl
            // For briefing users, the section's briefing image URL takes precedence over the toc
            // item's image.
            if (flipboard.instance.currentUser.isBriefingUser && briefingSectionImageUrl != null) {
                ImageManager.with(context)
                        .loadUrl(briefingSectionImageUrl)
                        .placeholder(placeholder)
                        .into(imageView)
                        .bindTo(this)
                        .doOnNext {
                            // Show the gradient overlay once the image has been loaded.
                            gradientOverlayView.visibility = View.VISIBLE
                        }
                        .subscribe(EmptyObserver())
            } else {
                feedItem?.let { item ->
                    val image = item.availableImage
                    if (image != null) {
                        ImageManager.with(context)
                                .loadImage(image)
                                .placeholder(placeholder)
                                .into(imageView)
                                .bindTo(this)
                                .doOnNext {
                                    // Show the gradient overlay once the image has been loaded.
                                    gradientOverlayView.visibility = View.VISIBLE
                                }
                                .subscribe(EmptyObserver())
                    } else {
                        // With no image, the toc item's title is shown as a subtitle. A visible
                        // subtitle also stops hover titles from appearing.
                        subtitleTextView.text = ItemTextFormatter.getTitle(feedItem)
                        subtitleTextView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Wraps the overlay inflated from the stub and its three title views, which limit how many
     * hover titles are collected.
     */
    private class HoverViewHolder(private val hoverView: View) {
        val titleViews: Array<FLStaticTextView> = arrayOf(
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_1),
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_2),
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_3))

        /**
         * Titles fill the views in order and any views left over are hidden; with two titles, the
         * third view is GONE. The overlay then fades to full opacity over 200 ms.
         */
        fun showHover(titles: List<String>, color: Int) {
            val size = titles.size
            var i = 0
            for (titleView in titleViews) {
                if (i < size) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = titles[i]
                } else {
                    titleView.visibility = View.GONE
                }
                i++
            }

            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .withLayer()
                    .start()
        }

        fun hideHover() {
            hoverView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withLayer()
                    .start()
        }

        /**
         * Unlike hideHover, this applies at once with no animation and also sets the overlay to
         * GONE.
         */
        fun resetHover() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }
}
