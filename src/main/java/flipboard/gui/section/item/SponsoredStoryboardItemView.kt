/*
 * Renders one storyboard feed item as a ConstraintLayout, with a sponsor header that appears only
 * for brand-sponsored content. The layout is inflated into this view when it is built, and every
 * child view is looked up once. bind stores the wrapper item and the item it refers to. It then
 * drives the tile image and colors, the editorial text, the author row, the action bar, the type
 * label, the click listeners and the sponsor header. getItem, loadSponsorLogo, openSponsorUrl and
 * trackImpression read these lateinit fields, so they need a successful bind first; before that,
 * reading the fields throws.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.ActivityUtils
import app.feed.AuthorLinks
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.LinkOpener
import views.ViewUtils
import state.ActiveStateSink
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes

class SponsoredStoryboardItemView(context: Context) : ConstraintLayout(context), ItemView, ActiveStateSink {
    private lateinit var boundItem: FeedItem
    override fun getItem(): FeedItem = boundItem
    private lateinit var contentItem: FeedItem
    /**
     * Properties initialize in declaration order, so this inflate must stay above the findViewById
     * fields, which need the inflated children to exist.
     */
    private val storyboardItemLayout = LayoutInflater.from(context).inflate(LayoutRes.storyboard_item, this)

    override fun getView(): SponsoredStoryboardItemView = this

    // region Editorial Elements
    private val imageView: FLMediaView = findViewById(IdRes.storyboard_item_image)
    private val titleView: TextView = findViewById(IdRes.storyboard_item_title)
    private val descriptionView: TextView = findViewById(IdRes.storyboard_item_description)
    // endregion

    // region Sponsored Header Elements
    private val sponsoredHeaderView: View = storyboardItemLayout.findViewById(IdRes.sponsored_storyboard_header)
    private val brandNameView: TextView = sponsoredHeaderView.findViewById(IdRes.sponsored_gateway_header_brand_name)
    private val sponsoredImageView: ImageView = sponsoredHeaderView.findViewById(IdRes.sponsored_gateway_header_image)
    private val presentedByView: TextView = sponsoredHeaderView.findViewById(IdRes.sponsored_gateway_header_presented_by)
    private val sponsorClickView: View = sponsoredHeaderView.findViewById(IdRes.sponsored_gateway_open_sponsor_view)
    // endregion

    // region Header Detail Container Elements
    private val headerDetailContainer: View = storyboardItemLayout.findViewById(IdRes.storyboard_item_header_detail_container)
    private val itemTypeView: TextView = headerDetailContainer.findViewById(IdRes.package_franchise_carousel_item_type)
    // endregion

    // region Publisher Detail Container Elements
    private val publisherDetailContainer: View = storyboardItemLayout.findViewById(IdRes.storyboard_item_publisher_detail_container)
    private val authorAvatarView: FLMediaView = publisherDetailContainer.findViewById(IdRes.storyboard_item_publisher_avatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(IdRes.storyboard_item_curated_by)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(IdRes.storyboard_item_curator_name)
    // endregion

    // region Action Bar Elements
    private val contentBackground: View = findViewById(IdRes.storyboard_item_content_background)
    private val actionBar: ItemActionBar = findViewById(IdRes.storyboard_item_action_bar)
    // endregion


    override fun bind(sourceSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) return
        if (item == null) return
        this.boundItem = item
        // Content comes from the referred item when there is one, while boundItem keeps the
        // wrapper for getItem and for the ad holder used in trackImpression.
        this.contentItem = item.refersTo ?: item

        val isSponsoredStoryboardItem = contentItem.isSponsoredStoryboard
        val isSponsoredByBrand = contentItem.isSponsoredByBrand
        // A sponsored storyboard without a brand gets the sponsored label. A brand-sponsored one
        // gets the plain storyboard label, because its brand shows in the header instead.
        val isTapForMore = isSponsoredStoryboardItem && !isSponsoredByBrand

        val authorLink = AuthorLinks.toAuthorLink(contentItem)

        // Configure tile image and visual styling
        setupTileImage(contentItem)

        // Configure editorial content
        setupEditorialContent(contentItem)

        // Configure author and type information
        setupAuthorContent(contentItem)

        // Configure action bar
        actionBar.bind(section, contentItem)

        // Set item type text
        val sponsoredStoryboardText = if (isTapForMore) context.getText(StringRes.sponsored_storyboard_label)
            else context.getText(StringRes.storyboard_label)
        // bindText is used for the text views that may have no content, while titleView.text is
        // set directly.
        ViewUtils.bindText(itemTypeView, sponsoredStoryboardText)

        // Set up click listeners
        setupAuthorDetailClickListener(authorLink)

        // Handle branded vs non-branded storyboard appearance
        if (isSponsoredByBrand) {
            sponsoredHeaderView.visibility = VISIBLE
            ViewUtils.bindText(brandNameView, contentItem.sponsoredBy)
            ViewUtils.bindText(presentedByView, context.getText(StringRes.presented_by))
            loadSponsorLogo()

            val url = contentItem.sponsorUrl
            // A blank or missing URL hides the sponsor button and clears the header listener, so a
            // recycled view does not keep the previous sponsor's click.
            if (url.isNullOrBlank()) {
                sponsorClickView.visibility = GONE
                sponsoredHeaderView.setOnClickListener(null)
            } else {
                sponsorClickView.visibility = VISIBLE
                sponsoredHeaderView.setOnClickListener { openSponsorUrl(it) }
            }
        } else {
            // Only the header visibility is changed here; its texts and logo keep whatever an
            // earlier branded bind set and stay hidden.
            sponsoredHeaderView.visibility = GONE
        }
    }

    private fun setupTileImage(item: FeedItem) {
        val image = item.section?.tileImage

        if (image != null) {
            imageView.visibility = VISIBLE
            ImageManager.from(context).load(image).into(imageView)
        } else {
            imageView.visibility = GONE
        }

        // Example: a tile image with a color hint and no neutral-background preference uses the
        // hint. A missing image, a missing hint or prefersNeutralBackgroundColor == true gives
        // null and the default background.
        val backgroundColor = if (image?.backgroundColorHint == null || item.itemRenderHints?.prefersNeutralBackgroundColor == true) {
            null
        } else {
            image.backgroundColorHint
        }

        // A colored background inverts the action bar; the default background keeps it normal.
        actionBar.setInverted(backgroundColor != null)

        // Set text colors based on background
        if (backgroundColor == null) {
            val textColor = ViewUtils.getColor(context, ColorRes.primary_text)
            setTextColors(textColor)
        }

        // Set background colors
        val finalBackgroundColor = backgroundColor ?: ViewUtils.getColor(context, ColorRes.item_background)
        contentBackground.setBackgroundColor(finalBackgroundColor)
        sponsoredHeaderView.setBackgroundColor(finalBackgroundColor)
    }

    private fun setTextColors(textColor: Int) {
        curatedByView.setTextColor(textColor)
        presentedByView.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        descriptionView.setTextColor(textColor)
        brandNameView.setTextColor(textColor)

        // The tint is a ColorStateList built from one color, so every state of the sponsor button
        // gets the same tint.
        sponsorClickView.backgroundTintList = ColorStateList.valueOf(ViewUtils.getColor(context, ColorRes.sponsor_button_tint))
    }

    private fun setupEditorialContent(item: FeedItem) {
        titleView.text = item.title
        
        if (!item.captionText.isNullOrBlank()) {
            descriptionView.visibility = GONE
        } else {
            ViewUtils.bindText(descriptionView, item.description)
        }
    }

    private fun setupAuthorContent(item: FeedItem) {
        setupAuthorAvatar(item)
        setupAuthorName(item)
    }

    /**
     * Author images are circle-cropped and show a placeholder avatar while loading; with no image
     * the avatar is hidden.
     */
    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            authorAvatarView.visibility = GONE
        } else {
            authorAvatarView.visibility = VISIBLE
            ImageManager.from(context)
                .circleCrop()
                .placeholder(DrawableRes.avatar_placeholder)
                .load(authorImage)
                .into(authorAvatarView)
        }
    }


    private fun setupAuthorName(item: FeedItem) {
        val isVerified = item.verifiedType != null
        // Passing 0 clears the end drawable, so a recycled view drops a badge left by an earlier
        // verified author.
        val drawableId = if (isVerified) DrawableRes.verified_badge else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableId, 0)
        ViewUtils.bindText(curatorNameView, item.authorDisplayName)
    }

    private fun setupAuthorDetailClickListener(authorLink: ValidSectionLink) {
        publisherDetailContainer.setOnClickListener { openAuthorSection(authorLink, it) }
    }

    private fun loadSponsorLogo() {
        val logoUrl = when {
            // The dark-mode logo is chosen when the bound item's tile carries a background color
            // hint or the system is in dark mode; otherwise the light logo is used.
            boundItem.section?.tileImage?.backgroundColorHint != null || ViewUtils.isDarkMode(context) ->
                contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
            else -> contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        }
        
        // A missing logo URL for the chosen mode hides the logo view instead of leaving an earlier
        // sponsor's image.
        if (logoUrl != null) {
            sponsoredImageView.visibility = VISIBLE
            ImageManager.from(context).loadUrl(logoUrl).fitCenter().intoImageView(sponsoredImageView)
        } else {
            sponsoredImageView.visibility = GONE
        }
    }

    private fun openSponsorUrl(v: View) {
        // Clickout hands the URL to an external app. Without it, the URL opens through LinkOpener.
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
            // When no installed app can handle the URL, resolveActivity returns null and the click
            // does nothing, so startActivity is not called without a handler.
            if (intent.resolveActivity(context.packageManager) != null) {
                val activity = ActivityUtils.getActivity(this)
                activity.startActivity(intent)
            }
        } else {
            LinkOpener.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }


    private fun openAuthorSection(authorSectionLink: ValidSectionLink, view: View) {
        val sectionNavigator = SectionNavigator.fromValidLink(authorSectionLink)
        sectionNavigator.startActivity(context, "sectionLink")
    }

    /**
     * This changes the existing layout params in place. The cast requires MarginLayoutParams, and
     * the method returns true every time.
     */
    fun setImageTopMargin(topMargin: Int): Boolean {
        (imageView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
        return true
    }

    val isDismissable: Boolean = false

    fun getActionChildView(actionType: Int): View? {
        // Only action type 0 is delegated to the action bar; every other type yields null, so
        // setClickListener ignores it.
        return if (actionType == 0) actionBar.getActionView(actionType) else null
    }

    override fun setClickListener(actionType: Int, listener: View.OnClickListener) {
        val actionView = getActionChildView(actionType)
        actionView?.setOnClickListener(listener)
    }

    override fun trackImpression(visible: Boolean): Boolean {
        // An impression is logged only while the view is visible and the bound wrapper carries an
        // ad. Every such call logs again, and the visible flag is returned unchanged.
        val ad = boundItem.adHolder?.ad
        if (visible && ad != null) {
            AdManager.logImpression(
                boundItem.impressionValue,
                AdManager.AdEvent2.IMPRESSION,
                ad.impression_tracking_urls,
                false,
                ad,
                this,
            )
        }
        return visible
    }

}
