/*
 * Displays a hero card for a home carousel item: a section tile image, title, author row and two
 * action buttons. Inflation and view lookups happen in field initialisers, and bind fills the
 * views and sets the click listeners. bind returns early when fallbackSection or item is null,
 * leaving feedItem unset, so getItem would then throw. Set homeCarouselCover before bind, because
 * it decides whether the section actions button appears. The author row opens the author's
 * section, and the overflow button opens the item menu.
 */
package flipboard.gui.section.item

import ads.MagazineActions
import ads.SectionActions
import ads.TopicCustomizeSheet
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import app.feed.ActivityUtils
import app.feed.AuthorLinks
import observers.EmptyObserver
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import ui.ViewUtils

class HomeCarouselHeroView(context: Context) : ConstraintLayout(context), ItemView {
    private lateinit var feedItem: FeedItem

    /**
     * Inflating with this as the root attaches the layout here, and the field lookups below depend
     * on it running first in declaration order.
     */
    private val heroItemViewLayout = LayoutInflater
            .from(context)
            .inflate(LayoutRes.storyboard_hero_item_view, this)

    private val heroImage: FLMediaView = heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_image)
    private val sectionActionsButton = heroItemViewLayout.findViewById<ImageView>(IdRes.storyboard_hero_item_section_actions)
    /**
     * Saved so bind can restore the original background after a bind that set the customize
     * background.
     */
    private val defaultSectionActionsBackground = sectionActionsButton.background
    private val titleView = heroItemViewLayout.findViewById<TextView>(IdRes.storyboard_hero_item_title)
    private val headerDetailContainer = heroItemViewLayout.findViewById<View>(IdRes.storyboard_hero_item_header_detail_container)
    private val itemTypeView = headerDetailContainer.findViewById<TextView>(IdRes.package_franchise_carousel_item_type)
    private val publisherDetailContainer = heroItemViewLayout.findViewById<View>(IdRes.storyboard_hero_item_publisher_detail_container)
    private val publisherAvatar = publisherDetailContainer.findViewById<FLMediaView>(IdRes.storyboard_item_publisher_avatar)
    private val curatorNameView = publisherDetailContainer.findViewById<TextView>(IdRes.storyboard_item_curator_name)
    private val actionBarOverflow = heroItemViewLayout.findViewById<View>(IdRes.storyboard_hero_item_action_bar_overflow)

    private fun onSectionActionClick(
            section: Section,
            actionButton: ImageView,
            it: View
    ) {
        // The checks run in order: dynamic feeds get an opt-out popup, then magazines, then boards
        // with no root topic, then cover stories, topics and boards. Any other section gets no
        // action.
        if (section.meta.dynamicFeed) {
            val overflow = PopupMenuWrapper(actionButton.context, it)
            overflow.addItem(StringRes.carousel_opt_out) {
                FavoritesManager.optOutCarouselFavorite2(section).subscribe(EmptyObserver())
            }
            overflow.show()
        } else if (section.isMagazine) {
            val flipboardActivity = ActivityUtils.getFlipboardActivity(actionButton)
            val magazine = FlipboardManager.instance.currentUser.getMagazineByTarget(section.meta.magazineTarget)
            MagazineActions.showMagazineSettingsMenu(flipboardActivity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        } else if (section.isBoardWithNoRootTopic) {
            SectionActions.showSectionOptions(ActivityUtils.getFlipboardActivity(actionButton),
                section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCoverStories || section.isTopic || section.isBoard) {
            TopicCustomizeSheet.show(ActivityUtils.getFlipboardActivity(actionButton), section, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    }

    private fun onAuthorClick(authorSectionLink: ValidSectionLink, hero: HomeCarouselHeroView, view: View) {
        val navigator = SectionNavigator.fromValidLink(authorSectionLink)
        navigator.startActivity(hero.context, "sectionLink")
    }

    /**
     * Casts the context to FlipboardActivity, so this throws if the view lives in another kind of
     * context.
     */
    private fun onOverflowClick(hero: HomeCarouselHeroView, item: FeedItem, section: Section, view: View) {
        FeedItemActions.showOverflowMenuSimple(
                hero.context as FlipboardActivity,
                view,
                item,
                section,
                isSectionCover = true,
                canAddToBoards = true,
                canMuteAuthor = true
        )
    }

    /**
     * Only when true can the section actions button be shown; it is read during bind.
     */
    var homeCarouselCover = false

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bind(passedSection: Section?, fallbackSection: Section?, item: FeedItem?) {
        val fallbackSectionFinal = fallbackSection ?: return

        item ?: return
        feedItem = item

        // The hero image comes from the item's own section tile, not from the bound section, and
        // is hidden when there is none.
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            heroImage.setVisibility(View.VISIBLE)
            ImageManager.with(context).load(tileImage).into(heroImage)
        } else {
            heroImage.setVisibility(View.GONE)
        }

        // The passed section is preferred for the actions button, while the overflow menu below
        // always uses the fallback section.
        val section = passedSection ?: fallbackSectionFinal

        // The button also requires the section to be visible in the sidebar, a dynamic feed, or
        // followed by the current user.
        if (homeCarouselCover &&
                (section.isSidebarVisible ||
                        section.meta.dynamicFeed ||
                        FlipboardManager.instance.currentUser.isFollowing(section))) {
            sectionActionsButton.visibility = View.VISIBLE
            // Because && binds tighter than ||, a board gets the customize icon only when it has a
            // root topic, while cover stories and topics always get it.
            if (section.isCoverStories || section.isTopic || section.isBoard && !section.isBoardWithNoRootTopic) {
                sectionActionsButton.setImageResource(DrawableRes.ic_section_customize)
                sectionActionsButton.setBackgroundResource(DrawableRes.section_customize_background)
            } else {
                sectionActionsButton.setImageResource(DrawableRes.ic_section_actions)
                sectionActionsButton.background = defaultSectionActionsBackground
            }
            sectionActionsButton.setOnClickListener {
                onSectionActionClick(section, sectionActionsButton, it)
            }
        } else {
            sectionActionsButton.visibility = View.GONE
        }

        titleView.text = item.title

        val link = AuthorLinks.toAuthorLink(item)

        // Any non-null verifiedType shows the verified icon at the end of the name; 0 means no
        // drawable.
        val verifyIcon = item.verifiedType?.let {
            DrawableRes.ic_verified
        } ?: 0

        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifyIcon, 0)
        ViewUtils.bindText(curatorNameView, item.authorDisplayName)
        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatar.setVisibility(View.VISIBLE)
            ImageManager.with(context).circleCrop().load(authorImage).into(publisherAvatar)
        } else {
            publisherAvatar.setVisibility(View.GONE)
        }


        // The item type label is always the same fixed string resource, whatever the item.
        ViewUtils.bindText(itemTypeView, context.getText(StringRes.hero_item_type_label))

        publisherDetailContainer.setOnClickListener {
            onAuthorClick(link, this, it)
        }

        actionBarOverflow.setOnClickListener {
            // The overflow menu gets the fallback section even when a passed section was supplied.
            onOverflowClick(this, item, fallbackSectionFinal, it)
        }
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {}

    override fun isSticky(index: Int): Boolean {
        return false
    }

    override fun getView(): HomeCarouselHeroView {
        return this
    }

    fun isDetached(): Boolean {
        return false
    }
}
