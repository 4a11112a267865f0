/*
 * Binds one franchise gateway tile from a FranchiseItem2 whose item is a section link. The tile
 * image, its click action and the header are set first. The link's feedType then chooses the
 * tile's aspect ratio and which type-specific views show. Profile, topic, magazine and bundle each
 * get their own arrangement, and other types show only a title and description. If the item is not
 * a SectionLinkItem, or its feedType is null, those views stay as a previous bind left them.
 */
package app.feed.packages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import app.feed.SectionItemActions
import feed.prependHashtag
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.service.Section
import flipboard.util.ImageManager
import util.StringFormatter
import util.ViewUtils

class FranchiseSingleItemHolder(
        parent: ViewGroup,
        private val actionHandler: SectionItemActions
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_gateway_item_single, parent, false)) {

    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_franchise_single_gateway_item_tile_image)
    private val typeIndicatorImage: ImageView = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val headerView: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_header)
    private val typeView: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleView: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_description)
    private val authorDetailContainer: LinearLayout = itemView.findViewById(R.id.package_franchise_single_gateway_item_author_detail_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)

    /**
     * A null image hides the avatar; otherwise the avatar is shown and loaded circle-cropped.
     */
    private fun loadAuthorImage(image: ValidImage?, context: Context) {
        if (image != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.with(context).circleCrop().load(image).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * Profile and topic tiles are square, and all other types use a 4:5 width-to-height ratio. A
     * null type keeps whatever ratio the layout already has.
     */
    private fun updateTileAspectRatio(type: String?) {
        if (type != null) {
            val layoutParams = tileImage.layoutParams as ConstraintLayout.LayoutParams?
            val ratio = when (type) {
                "profile", "topic" -> "1:1"
                else -> "4:5"
            }
            // The tile must sit in a ConstraintLayout. Other layout params make the cast throw,
            // and missing ones make the assertion throw.
            layoutParams!!.dimensionRatio = ratio
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException for any package item other than FranchiseItem2.
        val item = packageItem as FranchiseItem2
        val feedItem = item.item
        if (feedItem is SectionLinkItem<*>) {
            val context = itemView.context
            ImageManager.with(context).load(feedItem.getImage()).into(tileImage)
            // The listener captures this bind's feedItem and passes the string "layout" to
            // openItem. It is replaced on every bind that reaches here.
            tileImage.setOnClickListener { actionHandler.openItem(feedItem, itemView, "layout") }
            ViewUtils.setTextOrHide(headerView, item.headerText)

            // The legacy item must be a FeedItem or this cast throws. Its description fills the
            // description view for magazine, bundle and other types, and the byline for profiles.
            val legacyItem = feedItem.legacyItem as FeedItem
            val description = legacyItem.getDescription()
            val authorImage = feedItem.getAuthorImage()
            val type = feedItem.feedType
            updateTileAspectRatio(type)
            // Each branch chooses which of the type indicator, type label, description and author
            // row appear. Any view a branch does not touch keeps its state from the last bind.
            if (type != null) {
                when (type) {
                    "profile" -> {
                        typeIndicatorImage.visibility = View.GONE
                        descriptionView.visibility = View.GONE
                        ViewUtils.setTextOrHide(titleView, feedItem.getTitle())
                        ViewUtils.setTextOrHide(typeView, context.getText(R.string.ngl_gateway_item_type_author))
                        loadAuthorImage(authorImage, context)
                        authorDetailContainer.visibility = View.VISIBLE
                        val authorDescription = legacyItem.getDescription()
                        ViewUtils.setTextOrHide(authorByline, authorDescription)
                    }
                    "topic" -> {
                        typeIndicatorImage.visibility = View.GONE
                        authorDetailContainer.visibility = View.GONE
                        descriptionView.visibility = View.GONE
                        // The topic title is passed through prependHashtag and assigned directly,
                        // so unlike the other branches it bypasses setTextOrHide.
                        titleView.text = prependHashtag(feedItem.title)
                        ViewUtils.setTextOrHide(typeView, context.getString(R.string.topic_tile_tag_text))
                    }
                    "magazine" -> {
                        typeIndicatorImage.visibility = View.VISIBLE
                        ViewUtils.setTextOrHide(titleView, feedItem.getTitle())
                        ViewUtils.setTextOrHide(typeView, context.getString(R.string.ngl_gateway_item_type_magazine))
                        ViewUtils.setTextOrHide(descriptionView, description)
                        loadAuthorImage(authorImage, context)
                        val authorName = feedItem.getAuthorDisplayName()
                        if (authorName != null) {
                            authorDetailContainer.visibility = View.VISIBLE
                            val byline = StringFormatter.format(itemView.context.getString(R.string.ngl_gateway_item_gateway_item_author_by), authorName)
                            ViewUtils.setTextOrHide(authorByline, byline)
                        } else {
                            authorDetailContainer.visibility = View.GONE
                        }
                    }
                    "bundle" -> {
                        typeIndicatorImage.visibility = View.VISIBLE
                        ViewUtils.setTextOrHide(titleView, feedItem.getTitle())
                        ViewUtils.setTextOrHide(typeView, context.getText(R.string.type_indicator_article))
                        ViewUtils.setTextOrHide(descriptionView, description)
                        loadAuthorImage(authorImage, context)
                        val authorName = feedItem.getAuthorDisplayName()
                        if (authorName != null) {
                            authorDetailContainer.visibility = View.VISIBLE
                            val byline = StringFormatter.format(itemView.context.getString(R.string.ngl_gateway_item_gateway_item_author_by), authorName)
                            ViewUtils.setTextOrHide(authorByline, byline)
                        } else {
                            authorDetailContainer.visibility = View.GONE
                        }
                    }
                    else -> {
                        typeIndicatorImage.visibility = View.GONE
                        authorDetailContainer.visibility = View.GONE
                        typeView.visibility = View.GONE
                        ViewUtils.setTextOrHide(titleView, feedItem.getTitle())
                        ViewUtils.setTextOrHide(descriptionView, description)
                    }
                }
            }
        }
    }
}
