/*
 * Shows a storyboard cover card: the constructor inflates the layout and caches its child views,
 * and bind fills them from a FeedItem and sets the click handlers. The cover image comes from the
 * item's section tile, and the publisher line carries a verified badge when the item has a
 * verified type. Both the publisher name and the curated-by text open the same author section
 * link, while the overflow button opens the shared feed item actions menu. bind needs both a
 * section and an item and does nothing if either is null.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.util.ImageManager
import app.feed.AuthorLinks
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import utils.ViewUtils

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), ItemView {

    private val coverImage: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherNameView: TextView
    private val actionBarOverflowView: View
    private val headerDetailContainer: View
    private val typeLabelView: TextView

    /**
     * Set only by bind, so getItem needs a bind with a non-null section and item to have run
     * first.
     */
    private lateinit var feedItem: FeedItem

    init {
        LayoutInflater.from(context).inflate(LayoutRes.storyboard_gateway_home_cover_item, this)
        coverImage = findViewById(IdRes.storyboard_gateway_home_cover_item_image)
        titleView = findViewById(IdRes.storyboard_gateway_home_carousel_cover_item_title)
        curatedByView = findViewById(IdRes.storyboard_gateway_home_carousel_cover_curated_by_text)
        publisherNameView = findViewById(IdRes.storyboard_gateway_home_carousel_cover_publisher_name)
        actionBarOverflowView = findViewById(IdRes.storyboard_gateway_home_carousel_cover_item_action_bar_overflow)
        headerDetailContainer = findViewById(IdRes.storyboard_gateway_home_carousel_cover_item_header_detail_container)
        // The type label is looked up inside the header detail container instead of the whole
        // layout.
        typeLabelView = headerDetailContainer.findViewById(IdRes.package_franchise_carousel_item_type)
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardCoverItemView = this

    override fun bind(sectionLoadingReference: Section?, section: Section?, item: FeedItem?) {
        // Returning early leaves any earlier binding and listeners in place.
        val nonNullSection = section ?: return
        val nonNullItem = item ?: return
        feedItem = nonNullItem

        val tileImage = nonNullItem.getSection()?.tileImage
        if (tileImage != null) {
            coverImage.visibility = View.VISIBLE
            ImageManager.with(context)
                .load(tileImage)
                .into(coverImage)
        } else {
            // With no tile image the cover is hidden.
            coverImage.visibility = View.GONE
        }

        titleView.text = nonNullItem.getTitle()

        val authorLink = AuthorLinks.toAuthorLink(nonNullItem)
        // A resource id of 0 means no drawable, so the badge shows at the end of the publisher
        // name only for verified items.
        val verifiedIcon = if (nonNullItem.getVerifiedType() == null) 0 else DrawableRes.ic_verified_badge
        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        // feedItem was just set to nonNullItem, so this reads the same item.
        ViewUtils.setTextOrHide(publisherNameView, feedItem.getAuthorDisplayName())
        ViewUtils.setTextOrHide(typeLabelView, context.getText(StringRes.storyboard_type_label))

        // Both listeners capture the author link computed once in this bind.
        publisherNameView.setOnClickListener { view: View? -> openAuthorSection(authorLink, view) }
        curatedByView.setOnClickListener { view: View? -> openPublisherSection(authorLink, view) }
        actionBarOverflowView.setOnClickListener { view: View? ->
            openOverflowMenu(
                nonNullItem,
                nonNullSection,
                view
            )
        }
    }

    override fun setClickListener(tabId: Int, listener: View.OnClickListener) {
    }

    fun isActionVisible(id: Int): Boolean = false

    fun isFullScreen(): Boolean = false

    private fun openAuthorSection(authorSectionLink: ValidSectionLink, view: View?) {
        // Starts the section activity for the link from this view's context, with "sectionLink"
        // passed as the source.
        SectionNavigator.fromValidLink(authorSectionLink).startActivity(context, "sectionLink")
    }

    private fun openPublisherSection(authorSectionLink: ValidSectionLink, view: View?) {
        SectionNavigator.fromValidLink(authorSectionLink).startActivity(context, "sectionLink")
    }

    private fun openOverflowMenu(item: FeedItem, section: Section?, view: View?) {
        // The context is cast to FlipboardActivity, so this view must have been created with one;
        // a null clicked view falls back to this view as the menu anchor.
        FeedItemActions.showOverflowMenu(
            getContext() as FlipboardActivity,
            view ?: getView(),
            item,
            section,
            null,
            null,
            0,
            true,
            true,
            true,
            false,
            false,
            null
        )
    }

}
