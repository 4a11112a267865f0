/*
 * Binds a storyboard tile: background image and derived colors, title, description, author avatar
 * and curator line, type label, an optional sponsor header, and the shared action bar and
 * attribution binders. bind resolves the feed item, group flag and cover image, stores them in
 * fields, then calls the bind helpers in order. The tile click and author-row click read state
 * left by the latest bind, so bind must run before any click.
 */
package app.feed.packages

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.feed.AuthorLinks
import app.feed.SectionItemActions
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import util.ViewUtils

/**
 * Binds a storyboard tile for either a SectionLinkPackageItem or a NativeAdItem2. Any other package
 * type throws IllegalStateException in bind.
 */
class StoryboardSectionItemViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: SectionItemActions,
) : SectionItemViewHolder(LayoutInflater.from(parent.context)
    .inflate(LayoutRes.package_storyboard_item, parent, false)) {
    /**
     * Feed item from the latest bind. It is lateinit, so a tile click before the first bind
     * throws.
     */
    private lateinit var contentItem: FeedItem
    private var inGroup = false
    /**
     * Cover image stored by bind for bindBackground to read.
     */
    private var backgroundImage: Image? = null
    private val imageView = itemView.findViewById<FLMediaView>(IdRes.package_storyboard_item_image)
    private val titleView = itemView.findViewById<TextView>(IdRes.package_storyboard_item_title)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.package_storyboard_item_description)
    private val sponsorHeaderView = itemView.findViewById<View>(IdRes.package_storyboard_item_sponsor_header)
    private val sponsorBrandNameView =
        sponsorHeaderView.findViewById<TextView>(IdRes.sponsored_gateway_header_brand_name)
    private val sponsorLogoView =
        sponsorHeaderView.findViewById<ImageView>(IdRes.sponsored_gateway_header_image)
    private val sponsoredByView =
        sponsorHeaderView.findViewById<TextView>(IdRes.sponsored_gateway_header_presented_by)
    private val sponsorOpenView = sponsorHeaderView.findViewById<View>(IdRes.sponsored_gateway_open_sponsor_view)
    private val typeIndicatorContainer = itemView.findViewById<View>(IdRes.package_storyboard_item_type_indicator_container)
    private val typeLabelView = typeIndicatorContainer.findViewById<TextView>(IdRes.package_franchise_carousel_item_type)
    private val publisherDetailContainer = itemView.findViewById<View>(IdRes.package_storyboard_item_publisher_detail_container)
    private val authorAvatarView =
        publisherDetailContainer.findViewById<FLMediaView>(IdRes.storyboard_item_publisher_avatar)
    private val curatedByView =
        publisherDetailContainer.findViewById<TextView>(IdRes.storyboard_item_curated_by)
    private val curatorNameView =
        publisherDetailContainer.findViewById<TextView>(IdRes.storyboard_item_curator_name)
    private val contentBackgroundView = itemView.findViewById<View>(IdRes.package_storyboard_item_content_background)
    private val itemActionBinder = PackageItemActionBar(
        itemView,
        actionHandler,
        true,
        true,
    )
    /**
     * Bound to the section given to the constructor, not the section passed to each bind.
     */
    private val sectionActionBinder =
        AttributionViewHolder(section, itemView, actionHandler, true, true)
    init {
        itemView.setOnClickListener { onItemClicked(it) }
    }
    private fun onItemClicked(view: View) {
        // The inGroup flag from the last bind is passed to toValidItem. When it returns null,
        // nothing opens.
        contentItem.toValidItem(inGroup = inGroup)?.let {
            actionHandler.openItem(
                item = it,
                itemView = itemView,
                navFrom = "layout"
            )
        }
    }
    private fun onAuthorSectionClicked(authorSectionLink: ValidSectionLink, view: View?) {
        actionHandler.openSectionLink(authorSectionLink, "sectionLink")
    }
    private fun onSponsorUrlClicked(sponsorUrl: String, view: View) {
        actionHandler.openUrl(sponsorUrl)
    }
    private fun bindSponsorLogo(coverImage: Image?, item: FeedItem) {
        val context = itemView.context
        // The dark-mode logo is used whenever the tile has a cover image or the device is in dark
        // mode. Example: light mode with a cover image picks the dark-mode URL, and light mode
        // without one picks the light-mode URL. A null URL hides the logo.
        val logoUrl =
            if (coverImage != null || ViewUtils.isDarkMode(context)) item.sponsoredItemLogoImageUrlDarkMode?.toString() else item.sponsoredItemLogoImageUrlLightMode?.toString()
        if (logoUrl != null) {
            sponsorLogoView.isVisible = true
            ImageManager.with(context).load(logoUrl).fit().into(sponsorLogoView)
        } else {
            sponsorLogoView.isVisible = false
        }
    }
    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            authorAvatarView.isVisible = false
        } else {
            authorAvatarView.isVisible = true
            val request = ImageManager.with(context).circleCrop()
                .placeholder(DrawableRes.avatar_placeholder)
            request.load(authorImage)
                .into(authorAvatarView)
        }
    }
    private fun bindAuthorName(item: FeedItem) {
        val authorName = item.authorDisplayName
        // A null or blank author name hides the whole publisher row, avatar included, even when
        // bindAuthorAvatar made the avatar visible.
        if (authorName.isNullOrBlank()) {
            publisherDetailContainer.isVisible = false
        } else {
            publisherDetailContainer.isVisible = true
            // Resource id 0 removes the end drawable, so a badge from a reused holder does not
            // carry over.
            val verifiedIcon =
                if (item.verifiedType != null) DrawableRes.verified_badge else 0
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, verifiedIcon, 0
            )
            ViewUtils.setTextOrHide(curatorNameView, authorName)
        }
    }
    private fun bindBackground(item: FeedItem, context: Context) {
        val tileImage = backgroundImage
        // With no tile image, the image view is cleared so that a reused holder does not keep
        // showing the previous tile's image.
        if (tileImage != null) {
            ImageManager.with(context).load(tileImage).into(imageView)
        } else {
            imageView.clear()
        }
        // The tile's color hint becomes the background unless the item prefers a neutral
        // background. A missing image or hint also gives null.
        val backgroundColor = tileImage?.backgroundColorHint?.toInt()?.let {
            if (item.itemRenderHints?.prefersNeutralBackgroundColor == true) null else it
        }
        // Example: a hint with no neutral preference gives white text and a white sponsor-icon
        // tint on the hint color. Otherwise the text uses textPrimary and the icon uses iconTint
        // on backgroundDefault.
        val textColor =
            if (backgroundColor == null) ViewUtils.getColor(
                context,
                ColorRes.textPrimary
            ) else Color.WHITE
        curatedByView.setTextColor(textColor)
        sponsoredByView.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        descriptionView.setTextColor(textColor)
        sponsorBrandNameView.setTextColor(textColor)
        sponsorOpenView.setBackgroundTintList(ColorStateList.valueOf(
            if (backgroundColor == null) ViewUtils.getColor(
                context,
                ColorRes.iconTint
            ) else Color.WHITE
        ))
        val contentBackgroundColor =
            if (backgroundColor != null) backgroundColor else ViewUtils.getColor(
                context,
                ColorRes.backgroundDefault
            )
        // The sponsor header gets the same color as the content area.
        contentBackgroundView.setBackgroundColor(contentBackgroundColor)
        sponsorHeaderView.setBackgroundColor(contentBackgroundColor)
    }
    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        // Only the two supported types set the fields. Any other type throws before any view is
        // changed.
        var coverImage: Image?
        when (packageItem) {
            is SectionLinkPackageItem -> {
                contentItem = packageItem.feedItem
                inGroup = packageItem.isInGroup()
                coverImage = packageItem.image
            }
            is NativeAdItem2 -> {
                contentItem = packageItem.item
                // Native ads are never treated as grouped.
                inGroup = false
                coverImage = packageItem.sectionTileImage
            }
            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }
        // This must come before bindBackground, which reads this field rather than a parameter.
        backgroundImage = coverImage
        bindBackground(contentItem, context)
        titleView.text = contentItem.title
        // The description shows only when the caption is null or blank. When a caption is present,
        // the description view is hidden.
        if (contentItem.captionText.isNullOrBlank()) {
            ViewUtils.setTextOrHide(descriptionView, contentItem.description)
        } else {
            descriptionView.isVisible = false
        }
        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)
        itemActionBinder.bind(contentItem)
        // The type label always shows the same storyboard string.
        ViewUtils.setTextOrHide(typeLabelView, context.getText(StringRes.storyboard_type_label))
        // The link is resolved and the listener replaced on every bind, so the author row opens
        // the current item's author.
        val authorLink =
            AuthorLinks.toAuthorLink(
                contentItem
            )
        publisherDetailContainer.setOnClickListener { onAuthorSectionClicked(authorLink, it) }
        if (contentItem.isSponsoredByBrand) {
            ViewUtils.setTextOrHide(sponsorBrandNameView, contentItem.sponsoredBy)
            ViewUtils.setTextOrHide(sponsoredByView, context.getText(StringRes.presented_by))
            bindSponsorLogo(coverImage, contentItem)
            val sponsorUrl = contentItem.sponsorUrl
            // A blank or missing URL removes the listener and clickability. In the else branch,
            // setOnClickListener makes the header clickable again.
            if (sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.isVisible = false
                sponsorHeaderView.setOnClickListener(null)
                sponsorHeaderView.isClickable = false
            } else {
                sponsorOpenView.isVisible = true
                sponsorHeaderView.setOnClickListener { onSponsorUrlClicked(sponsorUrl, it) }
            }
            sponsorHeaderView.isVisible = true
            // Sponsored items bind attribution with isContinuation true. All others use false.
            sectionActionBinder.bind(contentItem, isContinuation = true)
        } else {
            // Non-sponsored tiles hide the whole sponsor header.
            sponsorHeaderView.isVisible = false
            sectionActionBinder.bind(contentItem, isContinuation = false)
        }
    }
}
