/*
 * Renders a carousel row made of one large main story and two small side stories from an
 * ItemCarousel, and sends every tap to the SectionItemActions handler. The constructor inflates
 * the layout and looks up the views once. It also decides whether and how the section actions
 * button appears, and later binds never change that choice. bind must run before any click is
 * handled, because the click handlers read lateinit item fields that only bind assigns. bind fills
 * the main story itself and hands the left and right stories to SmallCarouselItemHolder instances;
 * both paths end in updateDetailViews, which switches between the storyboard and the regular
 * presentation.
 */
package app.feed.packages

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.R
import app.feed.SectionItemActions
import app.util.ViewUtils
import app.util.ViewUtils.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class CoverCarouselHolder(
        parent: ViewGroup,
        feedSectionOverride: Section?,
        section: Section,
        private val actionHandler: SectionItemActions
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_home_carousel_cover, parent, false)) {

    private val logoView = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_logo)
    private val sectionActionsButton = itemView.findViewById<ImageView>(R.id.package_item_home_carousel_cover_section_actions)
    private val mainItemView = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_item)
    private val mainImage: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_image)
    private val videoIcon = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_video_icon)
    private val playbackDurationView: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_playback_duration)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_home_carousel_cover_main_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_avatar)
    private val publisherNameView = itemView.findViewById<TextView>(R.id.package_item_home_carousel_cover_main_publisher_name)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_overflow)
    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(R.id.package_item_home_carousel_cover_paywall_indicator)

    private val storyboardDetailContainer = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_storyboard_detail_container)
    /**
     * Looked up inside the detail container instead of itemView because the small item layouts use
     * the same id, so a search from itemView could return a side item's label.
     */
    private val itemTypeView = storyboardDetailContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
    private val curatedByView = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_curated_by)

    /**
     * Each side slot gets its own holder over a sub-view of the inflated layout; as inner classes
     * they share this holder's actionHandler.
     */
    private val leftItem = SmallCarouselItemHolder(itemView.findViewById(R.id.package_item_home_carousel_cover_left_item))
    private val rightItem = SmallCarouselItemHolder(itemView.findViewById(R.id.package_item_home_carousel_cover_right_item))

    init {
        // When an override section is given, it takes precedence over section for the logo and
        // actions button decisions below.
        val existingSection = feedSectionOverride ?: section

        // Show the logo only on the Cover Stories section
        logoView.visibility = if (existingSection.isCoverStories) View.VISIBLE else View.GONE

        existingSection.apply {
            // The actions button is shown only when the sidebar is visible, the feed is dynamic or
            // the current user already contains this section; otherwise it stays hidden and gets
            // no click listener.
            if (isSidebarVisible || meta.dynamicFeed || FlipboardManager.instance.currentUser.containsSection(this)) {
                sectionActionsButton.visibility = View.VISIBLE
                when {
                    // Cover Stories, topics and boards without a root topic get an ellipsis icon
                    // with a pressed-state oval background; every other section gets a close icon
                    // and keeps the layout's background.
                    isCoverStories || isTopic || isBoardWithNoRootTopic -> {
                        sectionActionsButton.setImageResource(R.drawable.ic_ellipsis_grey)
                        sectionActionsButton.setBackgroundResource(R.drawable.oval_press_overlay_light)
                    }
                    else -> sectionActionsButton.setImageResource(R.drawable.ic_close_grey)
                }
                sectionActionsButton.setOnClickListener(::onSectionActionsClick)
            } else {
                sectionActionsButton.visibility = View.GONE
            }
        }

        // These listeners read mainItem, so they only work after bind has assigned it.
        mainItemView.setOnClickListener(::onMainItemClick)
        publisherAvatar.setOnClickListener(::onLinkClick)
        overflowButton.setOnClickListener(::onOverflowClick)
        paywallIndicator.setOverlay(true)
    }

    private fun onSectionActionsClick(v: View) {
        actionHandler.showSectionMenu(v, "home_carousel")
    }

    private fun onMainItemClick(v: View) {
        actionHandler.openItem(mainItem.item, itemView, "layout")
    }

    private fun onLinkClick(v: View) {
        // Tapping the avatar does nothing when the main item has no author section link.
        mainItem.authorSectionLink?.let {
            actionHandler.openSectionLink(it)
        }
    }

    private fun onOverflowClick(v: View) {
        // The cast throws ClassCastException if the summary wraps a legacy item that is not a
        // FeedItem.
        actionHandler.showOverflowMenu(mainItem.item.legacyItem as FeedItem, v, itemView, true, true, true)
    }

    /**
     * Assigned in bind from the first carousel entry; a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: PackageItemSummary

    private inner class SmallCarouselItemHolder(
            val rootView: View
    ) {
        private val image: FLMediaView = rootView.findViewById(R.id.package_item_home_carousel_small_item_image)
        private val videoIcon = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_video_icon)
        private val durationView: TextView = rootView.findViewById(R.id.package_item_home_carousel_small_item_playback_duration)
        private val titleView = rootView.findViewById<TextView>(R.id.package_item_home_carousel_small_item_title)
        private val publisherNameView = rootView.findViewById<TextView>(R.id.package_item_home_carousel_small_item_publisher_name)
        private val overflowButton = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_overflow)

        private val curatedByView = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_curated_by)

        // StoryBoard fields
        private val paywallIndicator: PaywallIndicatorView = rootView.findViewById(R.id.package_item_home_carousel_small_item_paywall_indicator)
        private val itemTypeDetailContainer = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_item_type_detail)
        private val itemTypeView = itemTypeDetailContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
        private val storyboardImage: FLMediaView = rootView.findViewById(R.id.package_item_home_carousel_small_item_storyboard_image)

        init {
            rootView.setOnClickListener(::onItemClick)
            overflowButton.setOnClickListener(::onOverflowClick)
            paywallIndicator.setUseSmallVariant(true)
        }

        private fun onItemClick(v: View) {
            // Unlike the main item, which passes itemView, a small item passes its own tapped root
            // view to openItem.
            actionHandler.openItem(item.item, v, "layout")
        }

        private fun onOverflowClick(v: View) {
            actionHandler.showOverflowMenu(item.item.legacyItem as FeedItem, v, rootView, true, true, true)
        }

        private lateinit var item: PackageItemSummary

        fun bind(item: PackageItemSummary) {
            this.item = item

            val ctx = rootView.context
            titleView.text = item.title

            // Storyboard items never use the regular image even when they have one; their picture
            // goes into storyboardImage through updateDetailViews instead.
            if (item.image != null && !item.isStoryboardSection) {
                image.visibility = View.VISIBLE

                videoIcon.visibility = if (item.isVideo) View.VISIBLE else View.GONE
                durationView.setTextOrHide(item.duration)

                // With the image shown the title gets 3 lines; with it hidden the title gets 6.
                titleView.maxLines = 3
                ImageManager.with(ctx).load(item.image).into(image)
            } else {
                image.visibility = View.GONE
                videoIcon.visibility = View.GONE
                durationView.visibility = View.GONE

                titleView.maxLines = 6
            }

            if (item.isStoryboardSection) {
                // Each color is set after its text appearance so that a color in the style cannot
                // override it; storyboard items get white text, others black_75.
                TextViewCompat.setTextAppearance(titleView, R.style.home_carousel_small_title_storyboard)
                titleView.setTextColor(Color.WHITE)

                TextViewCompat.setTextAppearance(publisherNameView, R.style.home_carousel_small_publisher_storyboard)
                publisherNameView.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(titleView, R.style.home_carousel_small_title)
                titleView.setTextColor(ViewUtils.getColor(ctx, R.color.black_75))

                TextViewCompat.setTextAppearance(publisherNameView, R.style.home_carousel_small_publisher)
                publisherNameView.setTextColor(ViewUtils.getColor(ctx, R.color.black_75))
            }
            publisherNameView.setText(item.authorName)
            // A resource id of 0 leaves that side empty, so the high-quality badge appears at the
            // start only for high-quality items, and the verified badge appears at the end only
            // when the legacy FeedItem has a verifiedType.
            publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (item.isHighQuality) R.drawable.ic_status_high_quality_purple else 0, // start
                    0, // top
                    if ((item.item.legacyItem as FeedItem).verifiedType != null) R.drawable.ic_flap_verified else 0, // end
                    0 // bottom
            )

            // Passes this holder's storyboardImage, so a small storyboard item loads item.image
            // there; the main story passes null instead.
            updateDetailViews(
                    item,
                    itemTypeDetailContainer,
                    curatedByView,
                    storyboardImage,
                    itemTypeView,
                    paywallIndicator
            )
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Smart-casts to ItemCarousel; any other PackageItem type throws ClassCastException here.
        packageItem as ItemCarousel

        // Needs at least three carousel entries, each a PackageItemSummary: index 0 is the main
        // story, 1 the left one and 2 the right one.
        mainItem = packageItem.carouselItems[0] as PackageItemSummary
        val leftItem = packageItem.carouselItems[1] as PackageItemSummary
        val rightItem = packageItem.carouselItems[2] as PackageItemSummary

        val ctx = itemView.context

        // The main image is loaded for every item, storyboard or not, unlike the small items.
        ImageManager.with(ctx).load(mainItem.image).into(mainImage)

        videoIcon.visibility = if (mainItem.isVideo) View.VISIBLE else View.GONE
        playbackDurationView.setTextOrHide(mainItem.duration)

        titleView.setTextOrHide(mainItem.title)

        // Storyboard items use their author image directly, other items use the image of their
        // author section link, and a null result hides the avatar.
        val avatarImage: ValidImage? = if (mainItem.isStoryboardSection) {
            mainItem.authorImage
        } else {
            mainItem.authorSectionLink?.image
        }
        if (avatarImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.with(ctx)
                .load(avatarImage)
                .placeholder(R.drawable.icon_default_authoravatar_66)
                .circleCrop()
                .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        publisherNameView.text = mainItem.authorName
        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (mainItem.isHighQuality) R.drawable.ic_status_high_quality_purple else 0, // start
                0, // top
                if ((mainItem.item.legacyItem as FeedItem).verifiedType != null) R.drawable.ic_flap_verified else 0, // end
                0 // bottom
        )

        // The this prefix is needed because the locals declared above shadow the holder fields of
        // the same names.
        this.leftItem.bind(leftItem)
        this.rightItem.bind(rightItem)

        // Passes null for the media view because the main story has no separate storyboard image;
        // its picture is already in mainImage.
        updateDetailViews(
                mainItem,
                storyboardDetailContainer,
                curatedByView,
                null,
                itemTypeView,
                paywallIndicator
        )
    }

    /**
     * Storyboard items get the detail container, the storyboard type label and the curated-by
     * view, and their paywall indicator is hidden; when view is not null, item.image is loaded
     * into it. Other items have those views hidden and show the paywall indicator only if the item
     * has a paywall, so the storyboard details and the paywall never appear together.
     */
    fun updateDetailViews(
            item: PackageItemSummary,
            detailView: View,
            curatedByView: View,
            view: FLMediaView?,
            indicatorTextView: TextView,
            paywallIndicatorView: View
    ) {
        val ctx = detailView.context
        if (item.isStoryboardSection) {
            detailView.visibility = View.VISIBLE

            paywallIndicatorView.visibility = View.GONE

            indicatorTextView.text = ctx.getText(R.string.story_type_storyboard)
            curatedByView.visibility = View.VISIBLE

            view?.run {
                setVisibility(View.VISIBLE)
                ImageManager.with(ctx).load(item.image).into(this)
            }
        } else {
            view?.setVisibility(View.GONE)

            paywallIndicatorView.visibility = if (item.item.hasPaywall) View.VISIBLE else View.GONE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }
}
