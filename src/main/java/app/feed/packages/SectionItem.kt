package app.feed.packages

import app.feed.packages.PackageAdapter.Companion.ViewType
import common.prependHashtag
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage

/**
 * Item linking to another section
 */
class SectionItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) : ContentPackageItem<SectionLinkItem<FeedItem>>(ViewType.ITEM_SECTION, item, inGroup) {
    /**
     * Get the image of the item
     */
    private val image: ValidImage?

    /**
     * Get the title of the item
     */
    private val title: CharSequence?

    /**
     * Get the name of the author
     */
    private val authorName: String?

    /** Get the image of the author  */
    private val authorImage: ValidImage?

    private var expanded = false

    /**
     * Expanded state starts false and is kept per item.
     */
    override fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }
    override fun isExpanded(): Boolean {
        return expanded
    }

    fun getAuthorName(): String? {
        return authorName
    }

    fun getAuthorImage(): ValidImage? {
        return authorImage
    }

    fun getImage(): ValidImage? {
        return image
    }

    fun getTitle(): CharSequence? {
        return title
    }

    /**
     * Fields are read from the link item once, at construction, so later reassignments on it do
     * not show.
     */
    init {
        image = item.image
        // Topic links get a hashtag prefix on the title. Other feed types keep the title as is.
        title = if (item.feedType == "topic") prependHashtag(item.title) else item.title
        authorName = item.authorDisplayName
        authorImage = item.authorImage
    }
}
