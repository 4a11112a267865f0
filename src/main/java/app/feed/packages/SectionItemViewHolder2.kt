/*
 * Binds a SectionItem into the section-link layout: title, image, optional author avatar and name,
 * a header from AttributionViewHolder, and an action bar from PackageItemActionBar. The helpers
 * and the click listener are created once in init with the constructor's section and action
 * handler, and bind supplies the item each time. A tap opens the most recently bound item through
 * the action handler.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.Section
import flipboard.util.ImageManager
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes
import ui.ViewUtils

/**
 * ViewHolder for sections.
 */
class SectionItemViewHolder2(section: Section, parent: ViewGroup, actionHandler: SectionItemActions) : SectionItemViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.package_item_section, parent, false)) {
    private val image: FLMediaView
    private val title: TextView
    private val avatar: FLMediaView
    private val author: TextView
    private val headerHelper: AttributionViewHolder
    private val mediaHelper: PackageItemActionBar
    /**
     * Set on every bind and read by the click handler, so a tap acts on the latest bound item.
     */
    private lateinit var sectionItem: SectionItem
    override fun bind(packageItem: PackageItem, section: Section) {
        // Binding any item that is not a SectionItem throws ClassCastException here.
        sectionItem = packageItem as SectionItem
        mediaHelper.bindPackageItem(sectionItem)
        val legacyItem = (sectionItem.item as SectionLinkItem<FeedItem>).legacyItem
        headerHelper.bind(legacyItem, sectionItem.isInGroup())
        val context = itemView.context
        ImageManager.create(context).loadValidImage(sectionItem.getImage()).intoMediaView(image)
        title.text = sectionItem.getTitle()
        val authorImage = sectionItem.getAuthorImage()
        // With no author image the avatar is hidden. Otherwise it is shown circle-cropped, with a
        // placeholder resource.
        if (authorImage == null) {
            avatar.setVisibility(View.GONE)
        } else {
            avatar.setVisibility(View.VISIBLE)
            ImageManager.create(context).circleCrop().withPlaceholderResource(DrawableRes.avatar_placeholder).loadValidImage(authorImage).intoMediaView(avatar)
        }
        ViewUtils.setTextOrGone(author, sectionItem.getAuthorName())
    }

    init {
        image = itemView.findViewById(IdRes.package_item_section_image)
        title = itemView.findViewById(IdRes.package_item_section_title)
        avatar = itemView.findViewById(IdRes.package_item_section_avatar)
        author = itemView.findViewById(IdRes.package_item_section_author)
        headerHelper = AttributionViewHolder(section, itemView, actionHandler, false)
        mediaHelper = PackageItemActionBar(itemView, actionHandler, true, false)
        itemView.setOnClickListener { v: View -> onItemClicked(actionHandler, v) }
    }

    private fun onItemClicked(actionHandler: SectionItemActions, v: View) {
        val listItem = sectionItem.item
        actionHandler.openItem(listItem, itemView, "layout")
    }
}
