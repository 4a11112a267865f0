/*
 * Binds an image package entry to an image layout that is either regular or full-page. The factory
 * picks the layout from the view type and tells both helper binders whether the layout is
 * full-page. After that, bind stores the item, which the two click handlers read later. It then
 * passes the item to the action-bar and attribution binders and loads the image. Last, it fills
 * the title and subtitle.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.SectionItemActions
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import util.cleanText
import util.setTextOrGone

class ImageItemViewHolder private constructor(
    section: Section,
    view: View,
    isFullPage: Boolean,
    private val actionHandler: SectionItemActions
) : SectionItemViewHolder(view) {
    private val imageView: FLMediaView = view.findViewById(R.id.package_item_image_image)
    private val titleView: TextView = view.findViewById(R.id.package_item_image_title)
    private val subtitleView: TextView = view.findViewById(R.id.package_item_image_subtitle)

    /**
     * Set only in bind, so a click that arrives before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageItem: ImagePackageItem

    private val imageBinder = PackageItemActionBar(view, actionHandler, true, isFullPage)
    private val metadataBinder = AttributionViewHolder(section, view, actionHandler, isFullPage)

    init {
        view.setOnClickListener(this::onItemClick)
        subtitleView.setOnClickListener(this::onSubtitleClick)
    }

    private fun onItemClick(view: View) {
        actionHandler.openItem(imageItem.item, view, "layout")
    }

    private fun onSubtitleClick(view: View) {
        // With no author section link, tapping the subtitle does nothing.
        imageItem.authorSectionLink?.let { actionHandler.openSectionLink(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        imageItem = (packageItem as ImagePackageItem)

        imageBinder.bindPackageItem(packageItem)
        metadataBinder.bind(imageItem.item.legacyItem as FeedItem, imageItem.isInGroup())

        // Holders are reused for different items, so the view is cleared before the new image load
        // starts.
        imageView.clear()
        val context = itemView.context
        ImageManager.with(context).load(imageItem.image).into(imageView)

        titleView setTextOrGone imageItem.title

        // The author name wins whenever it is non-null; for example, a null author with a source
        // domain shows the domain instead.
        val subtitleText = imageItem.authorDisplayName?.cleanText()
            ?: imageItem.sourceDomain
        subtitleView setTextOrGone subtitleText
    }

    companion object ImageItemFactory {
        fun create(
            section: Section,
            viewType: PackageAdapter.Companion.ViewType,
            parent: ViewGroup,
            actionHandler: SectionItemActions
        ): ImageItemViewHolder {
            // Only the two image view types are accepted; any other type means the adapter routed
            // the wrong item here, and the factory throws.
            val layout = when (viewType) {
                PackageAdapter.Companion.ViewType.ITEM_IMAGE -> R.layout.package_item_image
                PackageAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE -> R.layout.package_item_image_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageItemViewHolder::class.java.simpleName}!")
            }
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(layout, parent, false)
            // Decides whether the binders get the full-page flag, so it must stay in step with the
            // layout chosen above.
            val isFullPage = viewType == PackageAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE
            return ImageItemViewHolder(section, view, isFullPage, actionHandler)
        }
    }

}
