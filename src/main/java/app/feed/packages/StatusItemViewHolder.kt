/*
 * Binds a status post, plus an optional embedded item, to one of three status layouts. The factory
 * picks the layout from the view type, and section-status layouts get no playback controls. bind
 * stores the item for the two click handlers, then feeds the header, footer and optional playback
 * binders. It then builds linkified status text and shows or hides the embedded block. The text's
 * line limit depends on whether that block is shown.
 */
package app.feed.packages

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import app.R
import app.feed.SectionItemActions
import app.feed.linkifyText
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import util.getColorCompat
import util.setTextOrGone

class StatusItemViewHolder private constructor(
    section: Section,
    view: View,
    private val actionHandler: SectionItemActions,
    isSectionStatus: Boolean
) : SectionItemViewHolder(view) {
    private val statusTextContainer: View = view.findViewById(R.id.package_item_status_text_container)
    private val statusNumberView: TextView = view.findViewById(R.id.package_item_status_number)
    private val statusTextView: TextView = view.findViewById(R.id.package_item_status_text)

    private val embeddedContainer: View = view.findViewById(R.id.package_item_status_embedded_container)
    private val embeddedTitleView: TextView = view.findViewById(R.id.package_item_status_embedded_title)
    /**
     * Nullable because findViewById returns null in layouts that have no author image; every use
     * goes through a null-safe call.
     */
    private val embeddedMediaView: FLMediaView? = view.findViewById(R.id.embedded_item_author_image)
    private val embeddedPublisherView: TextView = view.findViewById(R.id.package_item_status_embedded_publisher_name)
    private val embeddedImageView: FLMediaView = view.findViewById(R.id.package_item_status_embedded_image)
    // Layouts without a separate image container toggle the image view itself
    private val embeddedImageContainer: View = view.findViewById(R.id.embedded_image_container)
        ?: embeddedImageView

    /**
     * Set in bind; both click handlers read it, so neither may run before the first bind.
     */
    private lateinit var statusItem: StatusPackageItem

    private val headerBinder = PackageItemActionBar(view, actionHandler, true, false)
    private val footerBinder = AttributionViewHolder(section, view, actionHandler, false)
    /**
     * Null for section-status layouts, which are built without playback controls, so every call on
     * it is null-safe.
     */
    private val relatedBinder = if (isSectionStatus) null else PlaybackControls(view, actionHandler)

    init {
        view.setOnClickListener(this::onItemClick)
        embeddedContainer.setOnClickListener(this::onEmbeddedItemClick)
    }

    private fun onEmbeddedItemClick(view: View) {
        // Taps on the embedded area are ignored when the status has no embedded item.
        val embeddedItem = statusItem.embeddedItem ?: return
        actionHandler.openItem(embeddedItem.item, view, "layout")
    }

    private fun onItemClick(view: View) {
        actionHandler.openItem(statusItem.statusItem, view, "layout")
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        statusItem = (packageItem as StatusPackageItem)
        headerBinder.bindPackageItem(packageItem)
        footerBinder.bind(statusItem.statusItem.legacyItem as FeedItem, statusItem.isInGroup())
        // Receives null when there is no embedded item.
        relatedBinder?.bind(statusItem.embeddedItem?.item)

        statusNumberView setTextOrGone statusItem.indexLabel

        val context = itemView.context
        // Text whose entire content matches Patterns.WEB_URL is dropped and becomes null, so a
        // post that is only a web address shows no text block. Any other text has its section
        // links turned into tappable spans in the section-link color.
        val string: CharSequence? = statusItem.text
            ?.takeIf { !Patterns.WEB_URL.matcher(it).matches() }
            ?.let {
                it.linkifyText(
                    statusItem.sectionLinks,
                    context.getColorCompat(R.color.section_link)
                ) { item ->
                    actionHandler.openSectionLink(item)
                }
            }
        statusTextView.text = string
        // Hidden for null or blank text; for example, text made only of spaces leaves the
        // container hidden even though it was assigned.
        statusTextContainer.isVisible = string != null && !string.isBlank()

        val item = statusItem.embeddedItem
        if (item != null) {
            embeddedContainer.isVisible = true
            embeddedTitleView.text = item.title
            embeddedPublisherView.text = item.authorName

            // The image container hides when there is no image; in layouts without a separate
            // container, the image view itself is hidden.
            if (item.image != null) {
                embeddedImageContainer.isVisible = true
                ImageManager.with(context).load(item.image).into(embeddedImageView)
            } else {
                embeddedImageContainer.isVisible = false
            }

            // Skipped in layouts that have no author image view.
            embeddedMediaView?.run {
                val publisherAvatar = item.authorImage
                if (publisherAvatar != null) {
                    isVisible = true
                    ImageManager.with(context).circleCrop().placeholder(R.drawable.avatar_placeholder)
                        .load(publisherAvatar).into(this)
                } else {
                    isVisible = false
                }
            }
            // With an embedded item, status text is limited to 3 lines; without one, it may use up
            // to 10 lines.
            statusTextView.maxLines = 3
        } else {
            embeddedContainer.isVisible = false
            statusTextView.maxLines = 10
        }
    }

    companion object StatusItemFactory {

        fun create(
            section: Section,
            viewType: PackageAdapter.Companion.ViewType,
            parent: ViewGroup,
            actionHandler: SectionItemActions
        ): StatusItemViewHolder {
            // Every view type other than section and small falls through to the medium layout, so
            // no view type is rejected.
            val layout = when (viewType) {
                PackageAdapter.Companion.ViewType.ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                PackageAdapter.Companion.ViewType.ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                else -> R.layout.package_item_status_medium
            }
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            // Must match the section-layout branch above, because this flag decides whether
            // playback controls are created.
            val isSectionStatus = viewType == PackageAdapter.Companion.ViewType.ITEM_STATUS_SECTION
            return StatusItemViewHolder(section, view, actionHandler, isSectionStatus)
        }
    }

}
