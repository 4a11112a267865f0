/*
 * Collects the actions that a section feed's views trigger and forwards each to a navigation,
 * sharing, menu or playback helper, passing the activity, the section and the current usage
 * filter. The usage filter starts as null and is replaced by updateUsageFilter, so only calls made
 * after that carry it. When feedItem is given, its sponsored-storyboard flag is forwarded as the
 * promoted or full-screen flag. When sectionData is present, it records taps and per-section
 * flags.
 */
package app.feed

import ads.MagazineActions
import ads.SectionActions
import ads.SectionUsageTracker
import ads.TopicCustomizeSheet
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.FavoritesManager
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import observers.EmptyObserver
import profile.SectionAuthorInfoView
import res.ColorRes
import res.StringRes

class SectionItemActions(
    private val activity: FlipboardActivity,
    private val sectionOverride: Section?,
    private val section: Section,
    private val subsectionListener: ((ValidSectionLink) -> Unit)? = null,
    private val sectionData: SectionStateProvider?,
    private val feedItem: FeedItem?,
    private val contentView: View,
    private val onNavigate: (() -> Unit)?,
    private val navContext: String,
    val listener: SimilarArticleHandler?
) {
    private var usageFilter: UsageEvent.Filter? = null

    /**
     * Requests more of the section's feed with the flag set to true, the same call that
     * onNearEndOfFeed makes.
     */
    fun followSection() {
        FeedUpdater.loadMore(section, true)
    }

    /**
     * The feed is close to its last item, so the section's next page is requested.
     */
    fun onNearEndOfFeed() {
        FeedUpdater.loadMore(section, true)
    }

    fun openItemLayout(item: FeedItem) {
        // Hands the item to SocialHelper.openComments, tagged with the "layout_item" source.
        SocialHelper.openComments(item, section, activity, "layout_item", false)
    }

    fun openLayout() {
        SectionUsageTracker.showViewAllMembers(activity, section, "layout")
    }

    fun openMagazineCover() {
        ActivityUtil.openSectionByRemoteId(activity, this.section.tocRemoteId, "magazine_cover")
    }


    fun openItemDetail(item: FeedItem, itemView: View) {
        // Passes contentView and the fixed ColorRes.b colour to SocialHelper.shareFromView along
        // with the item's view.
        SocialHelper.shareFromView(
            activity, itemView, section, item, navContext, null, contentView,
            ColorRes.b, isFullScreenFlip = feedItem?.isSponsoredStoryboard() ?: false,
            filter = usageFilter
        )
    }

    fun openSection(navFrom: String) {
        SocialHelper.shareSection(activity, section, navFrom, ColorRes.b)
    }

    fun openItem(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // The tap counter in the section's view state goes up only when sectionData holds an entry
        // for this section.
        sectionData?.sectionViews?.get(section)?.let { it.itemTappedCount = it.itemTappedCount + 1 }
        // Section links leave the section's flag unset; every other item type sets it.
        if (item !is SectionLinkItem) {
            sectionData?.sectionFlags?.put(section, true)
        }
        // Opens the item at index 0 with launchedByFlipboard false, then lets the listener, if
        // there is one, insert similar articles for the item.
        SectionItemNavigator.openItem(
            item,
            this.section,
            0,
            activity = activity,
            launchedByFlipboard = false,
            view = itemView,
            navFrom = navFrom,
            promoted = feedItem?.isSponsoredStoryboard() ?: false,
            filter = usageFilter
        )
        listener?.insertSimilarArticles(item.legacyItem)
    }

    fun openItemForLikes(item: FeedItem, itemForLikes: FeedItem, itemView: View) {
        SocialHelper.toggleLikeItem(
            activity,
            section,
            item,
            itemForLikes,
            navContext,
            itemView,
            feedItem?.isSponsoredStoryboard() ?: false,
            usageFilter
        )
    }

    fun openSectionLink(link: ValidSectionLink, navFrom: String = navContext) {
        // Resolves the link to a navigator and starts it with the current usage filter; navFrom
        // defaults to navContext.
        SectionNavigator.fromValidLink(link)
            .startActivity(activity, navFrom = navFrom, filter = usageFilter)
    }

    fun startMuteActivity() {
        val intent = Intent(activity, MuteActivity::class.java)
        // The request code 23423 is fixed. The result is ignored, and onNavigate runs whenever the
        // mute screen returns.
        activity.launchForResult(intent, 23423) { _, _, _ ->
            onNavigate?.invoke()
        }
    }


    fun onMetricSelected(metricType: String) {
        // Metric keys are matched as exact strings; any other value does nothing.
        when (metricType) {
            "magazineCount" -> {
                ActivityUtil.openMagazines(activity, section, "profile")
            }
            "videos" -> {
                // Without a userId nothing opens. The id goes into a list section id whose slashes
                // are already percent-encoded as %2F.
                section.userId?.also { userId ->
                    val sectionLink = "flipboard/list%2Fvideos%2F$userId"
                    SectionNavigator.fromSectionId(sectionLink)
                        .startActivity(activity, navFrom = "profile")
                }
            }
            "packageCount" -> {
                section.userId?.also { userId ->
                    val sectionLink = "flipboard/list%2Fpackage%2F$userId"
                    SectionNavigator.fromSectionId(sectionLink)
                        .startActivity(activity, navFrom = "profile")
                }
            }
            "follower" -> {
                // Requires section.userId, because the !! throws a NullPointerException when it is
                // null. The author view is shown in a bottom sheet.
                SectionAuthorInfoView(
                    activity, this.section.userId!!, section.authorName
                ).let {
                    BottomSheetDialog(activity).apply {
                        setContentView(it.createView())
                    }.show()
                }
            }
            "favorite" -> {
                ActivityUtil.openFavorites(activity, section.userId, "profile")
            }
            else -> {
            }
        }
    }

    fun onOptOut(groupItem: FranchiseItem<FeedItem>) {
        val name = groupItem.title
        val sectionLink = groupItem.legacyItem.optOutSectionLink
        // The hide dialog appears only when the group has both a title and an opt-out section
        // link; otherwise nothing happens.
        if (name != null && sectionLink != null) {
            SectionActions.showHideFranchiseDialog(
                activity = activity,
                section = section,
                item = groupItem.legacyItem,
                featureSectionLink = sectionLink,
                franchiseTitle = name
            )
        }
    }

    fun showOverflowMenu(
        item: FeedItem, overflowButton: View, itemView: View,
        allowProductSettings: Boolean, allowNotifications: Boolean, useHideWord: Boolean
    ) {
        // The two flags are passed in the reverse order of this method's parameters,
        // allowNotifications first, with a fixed true after useHideWord.
        FeedItemActions.showOverflowMenu(
            activity,
            overflowButton,
            item,
            section,
            itemView,
            contentView,
            ColorRes.b,
            allowNotifications,
            allowProductSettings,
            useHideWord,
            true,
            feedItem?.isSponsoredStoryboard() ?: false,
            usageFilter
        )
    }

    public fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        FlipboardManager.instance.recentHelper.run {
            // Tapping the item that is already playing pauses it; any other item starts playing in
            // this section.
            if (isPlaying(audioItem)) pause() else play(audioItem, section, usageFilter)
        }
    }

    public fun showSectionMenu(anchorView: View, navFrom: String) {
        // When sectionOverride is set, it replaces section in every branch below.
        val target = sectionOverride ?: section
        // Branches are tried in order, and only the first match runs. A board without a root topic
        // gets section options before the broader isBoard test can send it to the topic sheet. A
        // section that matches none of the branches shows no menu.
        when {
            target.meta.dynamicFeed -> {
                PopupMenuWrapper(activity, anchorView).apply {
                    addItem(StringRes.b5) {
                        // The opt-out result is discarded through an empty observer.
                        FavoritesManager.optOutCarouselFavorite2(target).subscribe(EmptyObserver())
                    }
                }.show()
            }
            target.isMagazine -> {
                MagazineActions.showMagazineSettingsMenu(
                    activity,
                    section = target,
                    magazine = FlipboardManager.instance.user.getMagazineByTarget(target.meta.magazineTarget),
                    trigger = UsageEvent.MethodEventData.overflow_menu,
                    navFrom = navFrom
                )
            }
            target.isBoardWithNoRootTopic -> {
                SectionActions.showSectionOptions(activity,
                    target, UsageEvent.MethodEventData.cover, navFrom)
            }
            target.isCoverStories || target.isBoard || target.isTopic -> {
                TopicCustomizeSheet.show(
                    activity,
                    target,
                    navMethod = UsageEvent.MethodEventData.cover,
                    navFrom = navFrom
                )
            }
        }
    }

    fun shareItem(item: FeedItem) {
        // While the messenger proxy is active, the item goes there instead of into the system
        // share flow.
        if (FacebookMessengerProxy.isActive) {
            FacebookMessengerProxy.sendItem(section, item)
        } else {
            SocialHelper.startIntentShare(
                activity,
                item,
                section,
                navFrom = navContext,
                isFullScreenFlip = feedItem?.isSponsoredStoryboard() ?: false,
                filter = usageFilter
            )
        }
    }

    fun followSectionFromNav(navFrom: String) {
        // The flag is set before the follow call is made.
        sectionData?.sectionFlags?.put(section, true)
        FlipboardManager.instance.user.followSection(section, true, navFrom, null, null)
    }

    public fun onSubsectionSelected(subsection: ValidSectionLink) {
        subsectionListener?.invoke(subsection)
    }

    public fun openUrl(url: String) {
        // startActivity throws ActivityNotFoundException when no app handles the URL's scheme.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    fun updateUsageFilter(filter: UsageEvent.Filter?) {
        // Passing null clears the filter for later calls.
        usageFilter = filter
    }
}
