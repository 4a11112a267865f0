/*
 * Fills the shared package header layout with a magazine cover item and hides the parts of that
 * layout meant for other headers. The views are looked up once, when the holder is built. The init
 * block wires the author tap and hides the timestamp, follow button and corner brackets for the
 * holder's whole life. Each bind then sets the cover image, title, avatar, author name and
 * description of the item it is given.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import res.IdRes
import res.LayoutRes
import res.StringRes
import util.ViewUtils

/**
 * Shows the cover of a magazine ([FeedHeaderMagazineItem]) in the package header layout: the cover
 * image with its attribution when the cover is to be shown, the title, the author and the
 * description. A tap on the author opens the author's section.
 */
class MagazineHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionItemActions,
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_header, parent, false)) {
    /**
     * Set by each bind. The author click listener reads it, so it relies on bind having run before
     * any tap.
     */
    private lateinit var headerItem: FeedHeaderMagazineItem
    private val imageContainer = itemView.findViewById<View>(IdRes.package_header_image_container)
    private val headerImageView = itemView.findViewById<FLMediaView>(IdRes.package_header_image)
    private val imageAttributionView = itemView.findViewById<TextView>(IdRes.package_header_image_attribution)
    private val titleView = itemView.findViewById<TextView>(IdRes.package_header_title)
    private val authorContainer = itemView.findViewById<View>(IdRes.package_header_author_container)
    private val authorAvatarView = itemView.findViewById<FLMediaView>(IdRes.package_header_avatar)
    private val authorNameView = itemView.findViewById<TextView>(IdRes.package_header_author)
    private val timestampView = itemView.findViewById<View>(IdRes.package_header_timestamp)
    private val authorFollowButton = itemView.findViewById<View>(IdRes.package_header_author_follow_button)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.package_header_subtitle)
    private val cornerBracketTopLeft = itemView.findViewById<View>(IdRes.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight = itemView.findViewById<View>(IdRes.package_header_corner_bracket_bottom_right)

    init {
        authorContainer.setOnClickListener {
            // The item is read at tap time, so a recycled holder opens the author of the item
            // bound last. An item without an author link ignores the tap.
            headerItem.authorSectionLink?.let { link -> actionHandler.openSectionLink(link, navFrom = "magazine_author") }
        }
        // A magazine header has no timestamp, follow button or corner brackets.
        timestampView.visibility = View.GONE
        authorFollowButton.visibility = View.GONE
        cornerBracketTopLeft.visibility = View.GONE
        cornerBracketBottomRight.visibility = View.GONE
    }

    /**
     * The holder is reused across items, so each part is set to visible or gone on every bind. A
     * view hidden for one item has to be shown again for the next.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        headerItem = packageItem as FeedHeaderMagazineItem
        val context = itemView.context
        val image = headerItem.image
        // The cover appears only when the item asks for it and also has an image. If either is
        // missing, both the image container and its attribution are hidden.
        if (!headerItem.isShowCover() || image == null) {
            imageContainer.visibility = View.GONE
            imageAttributionView.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.create(context).loadValidImage(image).intoMediaView(headerImageView)
            val attribution = headerItem.attribution
            // The attribution is put into the image_attribution_format string only when there is
            // one. A null attribution passes null on.
            ViewUtils.setTextOrGone(imageAttributionView, attribution?.let { context.getString(StringRes.image_attribution_format, it) })
        }
        titleView.text = headerItem.title
        val authorImage = headerItem.authorImage
        if (authorImage == null) {
            authorAvatarView.visibility = View.GONE
        } else {
            authorAvatarView.visibility = View.VISIBLE
            // The author image is circle-cropped. The cover image above is loaded as is.
            ImageManager.create(context).circleCrop().loadValidImage(authorImage).intoMediaView(authorAvatarView)
        }
        val authorLink = headerItem.authorSectionLink
        // The link's title is preferred, then its author display name. If there is no link or both
        // are null, null is passed.
        ViewUtils.setTextOrGone(authorNameView, authorLink?.title ?: authorLink?.authorDisplayName)
        ViewUtils.setTextOrGone(subtitleView, headerItem.description)
    }
}
