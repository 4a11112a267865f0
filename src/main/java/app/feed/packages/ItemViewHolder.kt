/*
 * Binds a GenericItem into one of three layouts, chosen by create from the view type, and routes
 * clicks on the row and the avatar to SectionItemActions. bind stores the item for the click
 * listeners and delegates the action bar, attribution and playback controls to helper binders. It
 * then fills the media, paywall badge, title, description, avatar and source line. Full-page rows
 * get overlay styling and small rows the small paywall variant. Nullable views are absent from
 * some layouts, so each use of them is guarded.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import app.R
import app.feed.SectionItemActions
import app.feed.SectionTextFormatter
import app.util.color
import app.util.colorFromAttribute
import extensions.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyViewHolderColor
import flipboard.model.AudioItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * Only create calls this private constructor, so overlay and smallVariant match the inflated
 * layout.
 */
class ItemViewHolder private constructor(section: Section, itemView: View, private val overlay: Boolean, private val smallVariant: Boolean, private val actionHandler: SectionItemActions) : SectionItemViewHolder(itemView) {

    private val aspectFrame: FixedAspectRatioFrameLayout? = itemView.findViewById(R.id.package_item_generic_aspect_frame)
    private val divider: View? = itemView.findViewById(R.id.divider)
    private val mediaGroup: FLMediaViewGroup? = itemView.findViewById(R.id.package_item_generic_media_group)
    private val mediaView: FLMediaView? = itemView.findViewById(R.id.media_view)
    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(R.id.package_item_generic_paywall_indicator)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_generic_title)
    private val descriptionView: TextView? = itemView.findViewById(R.id.description)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_generic_publisher_avatar)
    private val sourceView: TextView = itemView.findViewById(R.id.package_item_generic_publisher_name)
    private val accentColor by lazyViewHolderColor(this, R.color.red)
    /**
     * Colors the source line only on overlay (full-page) rows; other rows take
     * packageItemSourceColor from the theme.
     */
    private val accentColorIndex = itemView.context.color(R.color.gray)
    private val imageBinder = PackageItemActionBar(itemView, actionHandler, true, overlay)
    private val metaBinder = AttributionViewHolder(section, itemView, actionHandler, overlay)
    private val footerBinder = PlaybackControls(itemView, actionHandler)

    /**
     * Set on each bind and read by the click listeners registered in init, so bind must run before
     * any click.
     */
    private lateinit var genericItem: GenericItem

    init {
        itemView.setOnClickListener {
            actionHandler.openItem(genericItem.item, itemView, "layout")
        }

        avatarView.setOnClickListener {
            genericItem.authorSectionLink?.let { actionHandler.openSectionLink(it) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val item: GenericItem = packageItem as GenericItem
        genericItem = item

        imageBinder.bindPackageItem(item)
        metaBinder.bind(item.item.legacyItem, item.isInGroup())
        footerBinder.bind(item.item)

        // Audio rows use a square frame; all others use 16:9 (1.7778).
        aspectFrame?.setAspectRatio(if (item.item is AudioItem) 1f else 1.7778f)

        val context = itemView.context

        val media = item.images

        // Layouts with a single mediaView just load the first image, or null, and skip the
        // visibility and description-line changes below. Those changes apply only to layouts that
        // use the media group.
        when {
            mediaView != null -> {
                ImageManager.with(context)
                        .load(media?.firstOrNull())
                        .into(mediaView)
            }
            media.isNullOrEmpty() -> {
                // Without images the description gets more room
                descriptionView?.run { maxLines = 4 }
                aspectFrame?.run { visibility = View.GONE }
                divider?.run { visibility = View.GONE }
            }
            else -> {
                // With images, the description is held to two lines and the frame and divider are
                // shown again. This undoes any hidden state a reused holder carries from an
                // earlier item without images.
                descriptionView?.run { maxLines = 2 }
                aspectFrame?.run { visibility = View.VISIBLE }
                divider?.run { visibility = View.VISIBLE }

                val images = media.map { FLMediaViewGroup.MediaItem.Image(it) }
                mediaGroup?.setMedia(images, null, null)
            }
        }

        paywallIndicator.visibility = if (item.item.hasPaywall) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(overlay)
        paywallIndicator.setUseSmallVariant(smallVariant)

        // The index, if any, is prefixed to the title in the accent color
        titleView.text = item.index?.let { index ->
            buildSpannedString {
                // With index 3 and title "Foo" the title reads "3. Foo", with "3. " in the accent
                // color; a null index leaves the plain title.
                color(accentColor) { append("$index. ") }
                append(item.title)
            }
        }  ?: item.title

        // Only large rows show the excerpt; every other view type hides the description even when
        // an excerpt exists.
        if (packageItem.getViewType() == PackageAdapter.Companion.ViewType.ITEM_POST_LARGE) {
            descriptionView?.setTextOrHide(item.excerpt)
        } else {
            descriptionView?.visibility = View.GONE
        }

        val source = item.authorSectionLink?.image
        // The avatar shows only for ungrouped rows whose author link has an image; grouped rows
        // always hide it.
        if (source != null && !item.isInGroup()) {
            avatarView.visibility = View.VISIBLE
            ImageManager.with(context)
                    .load(source)
                    .placeholder(R.drawable.placeholder_author)
                    .crop()
                    .into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        // The source line combines the author link, the fallback source name and the item price.
        // Tapping a linked section in it opens that section through the action handler.
        SectionTextFormatter.buildSourceLine(
                context,
                item.authorSectionLink,
                item.sourceName,
                item.item.legacyItem.itemPrice,
                if (overlay) accentColorIndex else context.colorFromAttribute(R.attr.packageItemSourceColor),
                FlipboardManager.instance.normalTypeface
        ) { sectionLink: ValidSectionLink ->
            actionHandler.openSectionLink(sectionLink)
        }.let(sourceView::setText)

        // Only high-quality items get the verified check at the start of the source line. Passing
        // 0 clears the drawable, so a reused view drops an earlier check.
        sourceView.setCompoundDrawablesWithIntrinsicBounds(
                if (item.highQuality) R.drawable.verified_check_orange else 0,
                0,
                0,
                0
        )
    }

    /**
     * Hides the paywall indicator when the holder is recycled; bind sets its visibility again on
     * the next use.
     */
    fun recycle() {
        paywallIndicator.hide()
    }

    companion object {

        fun create(section: Section, viewType: PackageAdapter.Companion.ViewType, parent: ViewGroup, actionHandler: SectionItemActions): ItemViewHolder {
            // Medium and large share one layout, and in bind they differ only in whether the
            // excerpt shows. Any other view type throws IllegalArgumentException.
            val layout = when (viewType) {
                PackageAdapter.Companion.ViewType.ITEM_POST_SMALL -> R.layout.package_item_generic_small
                PackageAdapter.Companion.ViewType.ITEM_POST_MEDIUM -> R.layout.package_item_generic
                PackageAdapter.Companion.ViewType.ITEM_POST_LARGE -> R.layout.package_item_generic
                PackageAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE -> R.layout.package_item_generic_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ItemViewHolder::class.java.simpleName}!")
            }

            // The parent supplies layout params without the view being attached to it here.
            val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)

            return ItemViewHolder(
                    section = section,
                    itemView = itemView,
                    overlay = viewType == PackageAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE,
                    smallVariant = viewType == PackageAdapter.Companion.ViewType.ITEM_POST_SMALL,
                    actionHandler = actionHandler
            )
        }

    }
}
