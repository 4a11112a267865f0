/*
 * Shows a section's feed as pages in a FlipView, either horizontal with a SectionScrubber or
 * vertical on its own, and handles page flips, item taps and toolbar menu actions for it. A
 * SectionPaginator turns the section's items into groups and pushes them through
 * onSectionContentChanged into the SectionPagerAdapter that onCreate builds. The constructor must
 * have an activity. onCreate then wires the adapter, the overflip pages and the Rx subscriptions,
 * and onDestroy tears them down. Visibility changes from setLoading and app foreground or
 * background events open and close a session. The session controls whether state is saved, and the
 * AtomicBoolean keeps each enter or exit from being logged twice.
 */
package flipboard.gui.section

import ads.ScrollToTopHost
import ads.SectionSwitcherLauncher
import ads.SectionUsageTracker
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import app.feed.CrashReporter
import app.feed.SocialHelper
import common.bindTo
import common.getFlipboardActivity
import core.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.SimilarItemsView
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUsageLogger
import flipboard.service.ServiceAlerts
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ComposeLauncher
import flipboard.util.FlipboardUtil
import flipboard.util.FlipboardLog
import flipboard.util.Logger
import app.community.JoinGroupPrompt
import helpers.AppStateHelper
import helpers.getColorCompat
import helpers.observeOnIo
import helpers.observeOnMainThread
import lifecycle.ActivityEvent
import search.SearchDialog
import app.quaravan.QuaraVanContainer
import app.usage.UsageEvents
import views.visible
import java.util.concurrent.atomic.AtomicBoolean
import com.jakewharton.rxbinding4.view.globalLayouts

/**
 * activityProvider is called again at each use and may return null later; only the constructor
 * treats a null activity as an error. The initial visible value decides whether onCreate enters a
 * session at once.
 */
class SectionView(
    private val originalNavFrom: String,
    private val navSection: Section? = null,
    coverStoryType: Section?,
    item: FeedItem?,
    filter: UsageEvent.Filter? = null,
    private val isTopLevel: Boolean,
    override val section: Section,
    private val sectionLinks: List<ValidSectionLink>? = null,
    private val sectionItemListener: QuaraVanContainer.StateHolder? = null,
    private val sectionLinkListener: ((ValidSectionLink) -> Unit)? = null,
    private val showSectionHeader: Boolean,
    private val pullToRefreshEnabled: Boolean,
    private val showInfoBar: Boolean,
    showSectionCover: Boolean,
    private val isInHomeCarousel: Boolean = false,
    private var visible: Boolean,
    private val activityProvider: () -> FlipboardActivity?
) : ScrollToTopHost, View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * Filled in onCreate and disposed and cleared in onDestroy, so every stream subscribed there
     * lives only between those two calls.
     */
    private val subscriptions = mutableListOf<io.reactivex.rxjava3.disposables.Disposable>()
    /**
     * Guards logging so an enter is logged only when no session is open and an exit only when one
     * is. compareAndSet keeps this right when setLoading and the app-state stream both reach
     * onSessionStart or onSessionEnd.
     */
    private val sessionActive = AtomicBoolean(false)
    private val usageTracker = SectionViewTracker(
        isHomeCarousel = isInHomeCarousel,
        section = navSection,
        previousSection = coverStoryType,
        feedItem = item,
        filter = filter
    )
    /**
     * Holds the nav source for the next enter log. onSessionEnd swaps it after logging the exit.
     * For example, BACKGROUNDED logs the exit and sets it to NAV_FROM_BACKGROUND, so the following
     * FOREGROUNDED logs its enter with NAV_FROM_BACKGROUND.
     */
    private var navFrom: String = originalNavFrom
    /**
     * The paginator gets onSectionContentChanged as its content callback. Groups it pushes before
     * onCreate assigns the adapter are dropped by the null-safe call there.
     */
    private val paginator = SectionPaginator(section, this::onSectionContentChanged, showSectionCover, activityProvider, isInHomeCarousel, usageTracker, originalNavFrom)
    private val scrubber: SectionScrubber?
    private var sectionViewAdapter: SectionPagerAdapter? = null
    /**
     * entered means the section is currently shown, which is separate from sessionActive. While
     * the app is backgrounded, entered stays true but the session is closed.
     */
    private var entered = false
    private var snackbar: Snackbar? = null
    private var enabled = false
    val contentView: View
    private val flipView: FlipView
    val pageFlipView: FlipView

    /**
     * Tells the paginator which page was landed on only once a flip settles to IDLE, not during
     * the motion. It is kept as a field so onDestroy can remove this same instance.
     */
    private val pageStateListener: (FlipView.State) -> Unit = { state ->
        if (state == FlipView.State.IDLE) {
            paginator.onPageLanded(flipView.currentPageIndex)
        }
    }

    /**
     * The layout experiment is read once here. The chosen orientation and the presence of a
     * scrubber stay fixed for this object's lifetime.
     */
    init {
        val activity = activityProvider.invoke()
            ?: throw IllegalStateException("Activity must not be null when creating SectionViewPresenter")
        if (FlipboardManager.instance.isHorizontalSectionLayout()) {
            contentView = View.inflate(activity, R.layout.section_with_scrubber, null)
            flipView = contentView.findViewById<FlipView>(R.id.section_view_flipview)
            val sectionScrubber = contentView.findViewById<SectionScrubber>(R.id.section_view_scrubber)
            scrubber = sectionScrubber
            flipView.orientation = FlipView.Orientation.HORIZONTAL
            // Flips move the scrubber, and scrubber moves jump the flip view without animation.
            // Together they keep both in step in either direction.
            flipView.addOnPageChangeListener { page, _ ->
                sectionScrubber.setPosition(page)
            }
            sectionScrubber.setScrubberListener(object : SectionScrubber.ScrubberListener {
                override fun onScrubbingCompleted() {}

                override fun onScrubberPositionChanged(position: Int) {
                    flipView.setCurrentPageIndex(position, false)
                }
            })
            sectionScrubber.setLeftLabelClick { flipView.setCurrentPageIndex(0, true) }
            // Jumps to the last page, count - 1, so 10 pages lead to index 9. It does nothing
            // before onCreate has created the adapter.
            sectionScrubber.setRightLabelClick { sectionViewAdapter?.let { flipView.setCurrentPageIndex(it.count - 1, true) } }
        } else {
            this.scrubber = null
            flipView = FlipView(activity)
            flipView.orientation = FlipView.Orientation.VERTICAL
            flipView.id = R.id.section_flip_view
            this.contentView = flipView
        }
        // The filter holds back layouts until the paginator has regular pages, and take(1)
        // completes on the first that passes. As a result, doOnComplete stops the trace exactly
        // once.
        if (isInHomeCarousel && section.isCoverStories) {
            // Reports the first layout that shows cover stories content
            flipView.globalLayouts()
                .filter { paginator.hasRegularPages }
                .unsubscribeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .take(1L)
                .doOnComplete {
                    HomeCarouselActivity.stopTraceWith { trace ->
                        trace.putAttribute("content_source", paginator.contentSource)
                        trace.putAttribute("ui_type", "Bottom Nav")
                        trace.putAttribute("favorite_count", FavoritesManager.countNonDynamicFavorites().toString())
                    }
                }
                .subscribe()
        }
        this.pageFlipView = flipView.apply {
            offscreenPageLimit = 2
        }
        pageFlipView.addListener(pageStateListener)
        // Each page change updates the paginator, adds one to the flip counter and logs usage.
        // Landing on index 1 shows the section cover toast only if the section holds at least one
        // item that is not a section cover.
        pageFlipView.addOnPageChangeListener { page, _ ->
            paginator.setCurrentPage(page)
            usageTracker.addCounter(1)
            SectionUsageLogger.log(page, paginator.groupedItems)
            if (page == 1) {
                if (section.items.any { feedItem -> !feedItem.isSectionCover }) {
                    SectionUtils.showSectionCoverToast(getFlipboardActivity(flipView), section)
                }
            }
        }
    }

    override val savedInstanceState: Bundle?
        get() {
            // The breadcrumb is added on every read of this property, even when no bundle is
            // returned.
            FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + this.section.remoteId)
            var bundle: Bundle? = null
            // State is saved only while the paginator's session is entered (the section is shown).
            // Otherwise null is returned and a later onCreate restores nothing.
            if (paginator.entered) {
                bundle = Bundle()
                bundle.putBundle("paginator", paginator.saveState())
                bundle.putInt("section_page_index", flipView.currentPageIndex)
            }
            return bundle
        }

    /**
     * Any index of 0 or below counts as the top.
     */
    override val isAtTop: Boolean
        get() = pageFlipView.currentPageIndex <= 0

    override val isEnabled: Boolean
        get() = enabled

    override fun scrollTo(index: Int) {
        this.pageFlipView.setCurrentPageIndex(index, true)
    }

    override val feedItems: List<FeedItem>
        get() {
            // Returns nothing until onCreate has set the adapter. Otherwise it returns only the
            // items of the group at the current page index.
            val adapter = sectionViewAdapter ?: return emptyList()
            // getOrNull gives no group for a page index outside the groups instead of throwing.
            val group = adapter.getGroups().getOrNull(this.pageFlipView.currentPageIndex)
                    ?: return emptyList()
            return group.items
        }

    /**
     * Records the page before jumping so the undo snackbar can return to it. An earlier shown
     * snackbar is dismissed first, so only one undo is kept.
     */
    override fun scrollToTop() {
        val page = this.pageFlipView.currentIndex
        this.pageFlipView.setCurrentPageIndex(0, true)
        dismissSnackbarIfShown()
        this.snackbar = ScrollToTopHost.UndoSnackbars.createUndoSnackbar(this, this.pageFlipView, page)
    }

    override fun setLoading(visible: Boolean, partialUpdate: Boolean) {
        // Acts only on a real change. A partial update shows or hides the content without starting
        // or ending a session, and a pending similar-article lookup is cancelled on every call
        // that shows the content.
        if (this.visible != visible) {
            this.visible = visible
            this.contentView.visible(visible)
            if (!partialUpdate) {
                if (visible) {
                    enterSession()
                } else {
                    exitSession()
                }
            }
        }
        paginator.similarArticleHandler.cancelPending(visible)
    }

    /**
     * A snackbar that is not showing is left referenced. It is replaced at the next scrollToTop.
     */
    private fun dismissSnackbarIfShown() {
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
            snackbar = null
        }
    }

    /**
     * Both entered flags are set before logging, so the app-state stream and saved state see the
     * section as shown.
     */
    private fun enterSession() {
        entered = true
        paginator.entered = true
        onSessionStart()
    }

    /**
     * The next enter is logged with the nav source given at construction.
     */
    private fun exitSession() {
        paginator.entered = false
        entered = false
        onSessionEnd(originalNavFrom)
    }

    private fun onSessionEnd(newNavFrom: String) {
        if (sessionActive.compareAndSet(true, false)) {
            usageTracker.logSectionExit(section, navFrom)
            navFrom = newNavFrom
        }
    }

    override fun setNavFromBackground() {
        navFrom = UsageEvent.NAV_FROM_BACKGROUND
    }

    private fun onSessionStart() {
        if (sessionActive.compareAndSet(false, true)) {
            usageTracker.logSectionEnter(section, navFrom)
        }
    }

    /**
     * Does nothing if the section disables the switcher or no activity is available. Sections
     * managed by the current user open the full switcher; others get the FastSectionSwitcher with
     * this view's links.
     */
    private fun onSectionSwitcherClick() {
        if (!section.isSwitcherDisabled) {
            val activity = activityProvider.invoke()
            if (activity != null) {
                if (section.isManagedBy(FlipboardManager.instance.user)) {
                    SectionSwitcherLauncher.open(activity, section, "fast_section_switcher")
                } else {
                    FastSectionSwitcher(activity, section, navSection, sectionLinks, sectionLinkListener).show()
                }
            }
        }
    }

    /**
     * -1 is Activity.RESULT_OK, so the section is refreshed only after a successful compose or
     * login result.
     */
    private fun onLoginResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == -1) {
            FeedUpdater.refreshSection(section, false, false)
        }
    }

    override fun onClick(view: View) {
        // A global click block drops the tap before the tag is read.
        if (FlipboardManager.instance.isClickBlocked()) {
            return
        }
        var tag = view.tag as FeedItem?
        if (tag != null && !tag.isSectionCover) {
            val sectionView: Section = this.section
            val flipboardActivity = this.activityProvider.invoke() ?: return
            val item = tag.toValidItem() ?: return
            val sectionPageIndex = flipView.currentPageIndex
            // A tap on SimilarItemsView opens the item as a story roundup at index 0 and with nav
            // "story_roundup". Other views pass null and "layout".
            val isRoundup = view is SimilarItemsView
            SectionItemNavigator.openItem(item, sectionView, sectionPageIndex, if (isRoundup) 0 else null, flipboardActivity, false, view, if (isRoundup) "story_roundup" else "layout")
            // After navigation, the tapped item is queued for similar articles and the tapped
            // count goes up. A flint ad on the item's parent group is then logged as clicked.
            paginator.similarArticleHandler.insertSimilarArticles(tag)
            usageTracker.itemTappedCount = usageTracker.itemTappedCount + 1
            val group = tag.parentGroup
            if (group != null) {
                val ad: Ad? = group.flintAd
                if (ad != null) {
                    AdManager.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false)
                }
            }
            // A sponsored storyboard item sends the native ad click itself. Any other item hands
            // it to its parent group, and nothing is clicked when that group is null.
            if (!tag.isSponsoredStoryboard) {
                tag = tag.parentGroup
            }
            if (tag != null) {
                val nativeAd = tag.dfpNativeCustomTemplateAd
                nativeAd?.performClick("collection")
            }
        } else {
            // The tag is chosen from the logger's name unless it is the main logger.
            val logger = Logger.main
            if (logger.isEnabled()) {
                Log.d(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "View had a null tag or item is section cover, can't handle click")
            }
        }
    }

    /**
     * Replaces the adapter's whole group list. The adapter's data-set observer then updates the
     * scrubber's page count.
     */
    private fun onSectionContentChanged(groups: List<Group>) {
        sectionViewAdapter?.setGroups(groups)
    }

    /**
     * The adapter is assigned before restoreState, so groups the paginator pushes while restoring
     * reach it. The adapter is attached to the flip view after the restore.
     */
    override fun onCreate(bundle: Bundle?) {
        val sectionSwitcherClickListener = View.OnClickListener { this.onSectionSwitcherClick() }
        val activity = activityProvider.invoke() ?: return
        val sectionViewAdapter = SectionPagerAdapter(
                activity, section, navSection, sectionLinks, sectionItemListener, sectionLinkListener, this, this,
                View.OnClickListener { scrollToTop() }, sectionSwitcherClickListener, { usageTracker.addCounter(1) },
                navFrom, isTopLevel, showSectionHeader, showInfoBar, usageTracker, isInHomeCarousel, { paginator.onGroupFlippedAway(it) })
        this.sectionViewAdapter = sectionViewAdapter
        var state: Bundle? = null
        if (bundle != null && bundle.getBundle("paginator") != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId)
            state = bundle.getBundle("paginator")
        }
        paginator.restoreState(state)
        this.pageFlipView.setAdapter(sectionViewAdapter)
        // getInt gives 0 when the key is missing. An out-of-range index is logged instead of
        // applied: a saved index of 7 with 5 pages stays on the default page.
        if (bundle != null) {
            val pageIndex = bundle.getInt("section_page_index")
            if (sectionViewAdapter.count > pageIndex && pageIndex >= 0) {
                flipView.setCurrentPageIndex(pageIndex)
            } else {
                CrashReporter.logNonFatal(IllegalStateException("Restored page index doesn't exist"),
                        "Index was $pageIndex, but adapter size was ${sectionViewAdapter.count}")
            }
        }
        // Overflip progress above 0.9 arms the refresh, and release past it refreshes. At 0.95 the
        // page shows will-refresh and releasing refreshes; at 0.8 nothing happens.
        if (pullToRefreshEnabled) {
            val view = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_page, pageFlipView, false) as PullToRefreshPage
            pageFlipView.addPullToRefreshView(view, object : FlipView.OverFlipListener {
                override fun onOverFlipProgress(f: Float) {
                    view.willRefresh = f > 0.9f
                }

                override fun onOverFlipRefresh(f: Float) {
                    if (f > 0.9f) {
                        FeedUpdater.refreshSection(section, false, false)
                    }
                }
            })
        }

        // When the experiment returns "disabled", overflipping past the last page loads more with
        // the same 0.9 threshold. Otherwise a plain colored page with no listener is shown and
        // nothing is triggered.
        if (FlipboardManager.instance.experiments.endOverflipMode() == "disabled") {
            val view = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more_page, pageFlipView, false) as PullToRefreshPage
            view.stateNotOverFlipTextId = R.string.end_overflip_hint
            view.stateOverFlipTextId = R.string.end_overflip_release_hint

            pageFlipView.addOverFlipView(view, object : FlipView.OverFlipListener {
                override fun onOverFlipProgress(f: Float) {
                    view.willRefresh = f > 0.9f
                }

                override fun onOverFlipRefresh(f: Float) {
                    if (f > 0.9f) {
                        FeedUpdater.loadMore(section, false)
                        // Moves forward only if the paginator reports another page. Otherwise only
                        // the background load of more items runs.
                        if (pageFlipView.currentPageIndex + 1 < paginator.groupedItems.size) {
                            pageFlipView.setCurrentPageIndex(pageFlipView.currentPageIndex + 1, true)
                        }
                    }
                }
            })
        } else {
            val view = View(activity)
            view.setBackgroundColor(activity.getColorCompat(R.color.end_overflip_background))
            pageFlipView.addOverFlipView(view, null)
        }
        // The count is set once now and again on every adapter change, since groups keep arriving
        // from the paginator.
        scrubber?.setNumberOfPages(sectionViewAdapter.count)
        sectionViewAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(sectionViewAdapter.count)
            }
        })

        // Passes the flip view's size to the paginator on every layout pass until onDestroy
        // removes the listener.
        flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // App foreground and background events open or close the session only while the section is
        // shown. The background exit records NAV_FROM_BACKGROUND for the next enter.
        subscriptions += AppStateHelper.events
                .observeOnIo()
                .doOnNext { message ->
                    if (entered) {
                        when (message) {
                            is AppStateHelper.Message.FOREGROUNDED -> onSessionStart()
                            is AppStateHelper.Message.BACKGROUNDED -> onSessionEnd(UsageEvent.NAV_FROM_BACKGROUND)
                        }
                    }
                }
                .subscribe()
        // setLoading acts only on a change of visibility, so a view that starts visible must enter
        // its session here.
        if (this.visible) {
            enterSession()
            this.contentView.visible(this.visible)
        }
        // Tracker time is paused and resumed with the activity. Other lifecycle events are
        // ignored.
        subscriptions += activity.lifecycle().doOnNext { message ->
            when (message) {
                ActivityEvent.PAUSE -> usageTracker.pause()
                ActivityEvent.RESUME -> usageTracker.resume()
                else -> {
                }
            }
        }.subscribe()
        // Only bus events for this section's remoteId add their startTime to the sub-activity
        // time.
        subscriptions += SectionViewTracker.bus.events()
                .filter { it.sectionId == section.remoteId }
                .doOnNext { usageTracker.subActivitiesTime += it.startTime }
                .subscribe()
        // Hidden items that are not groups, or that have no id, are ignored.
        subscriptions += FlipboardManager.instance.user.hiddenItemEvents.events()
                .doOnNext { message ->
                    // Franchise items can sit on several pages, so the franchise pages are removed as a whole
                    if (message is User.ItemHidden && message.item.isGroup) {
                        message.item.id?.let {
                            paginator.removeFranchiseById(it)
                        }
                    }
                }
                .subscribe()
        // The up-to-date snackbar is shown only when the event's section equals this one.
        subscriptions += Section.sectionEventsBus.events().bindTo(contentView)
                .filter { sectionEvent -> sectionEvent is Section.SectionEvent.IsUpToDate }
                .doOnNext { sectionEvent ->
                    if (this.section == sectionEvent.section) {
                        FlipboardUtil.showSnackBar(this.contentView, activity, R.string.your_feed_is_up_to_date, Snackbar.LENGTH_SHORT)
                    }
                }
                .subscribe()

        // Any fetch triggered on this section's items dismisses a shown undo snackbar, on the main
        // thread.
        val sectionEventObservable = this.section.itemEventBus.events().bindTo(this.contentView).filter { sectionItemEvent -> sectionItemEvent is Section.SectionItemEvent.FetchTriggered }

        subscriptions.add(sectionEventObservable
                .observeOnMainThread()
                .doOnNext { this@SectionView.dismissSnackbarIfShown() }
                .subscribe())
    }

    /**
     * Listeners and subscriptions are removed before the closing exit, and the list is cleared so
     * a second call disposes nothing again. The exit runs only if the section was still shown, so
     * its exit is logged.
     */
    override fun onDestroy() {
        paginator.destroy()
        this.flipView.viewTreeObserver?.removeOnGlobalLayoutListener(this.layoutListener)
        this.flipView.removeListener(this.pageStateListener)
        this.subscriptions.forEach { it.dispose() }
        this.subscriptions.clear()
        if (this.entered) {
            exitSession()
        }
    }

    fun onDetach() {}

    /**
     * Returns true for every id listed here, even when no activity was available, and false for
     * any other id.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        if (itemId == R.id.menu_scroll_to_top) {
            this.flipView.setCurrentPageIndex(0, true)
        } else if (itemId == R.id.menu_share_section) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                SocialHelper.shareSection(activity, this.section, "layout")
            }
        } else if (itemId == R.id.menu_flip_compose) {
            UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_flip, section)
                .set(UsageEvent.CommonEventData.nav_from, "flip_compose").submit()
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                var service: UserService? = null
                // For sections managed by the user, the checks run in order: membership, then a
                // private profile, then an unconfirmed email. The first one that fails shows its
                // dialog and stops before compose.
                if (this.section.isManagedBy(FlipboardManager.instance.user)) {
                    val user = FlipboardManager.instance.user
                    val account = user.getAccount("flipboard")
                    if (account != null) {
                        service = account.getUserService()
                    }
                    if (!this.section.meta.isMember) {
                        JoinGroupPrompt.showJoinPrompt(activity, this.section, "flip_compose")
                        return true
                    } else if (user.isPrivate) {
                        ServiceAlerts.showMakeProfilePublicDialog(activity, "post")
                        return true
                    } else if (service != null && !service.confirmedEmail) {
                        ServiceAlerts.showEmailConfirmDialog(activity,
                                section.remoteId,
                                section.title,
                                service.email, "post",
                                "flip_compose")
                        return true
                    }
                }
                // The compose result comes back through onLoginResult, which refreshes the section
                // on success.
                ComposeLauncher.launch(activity, this.section.meta.profileSectionLink, this.section.remoteId, 20035) { requestCode, resultCode, data -> this@SectionView.onLoginResult(requestCode, resultCode, data) }
                return true
            }
        } else if (itemId == R.id.menu_search) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                SearchDialog.newInstance(null).show(activity, "search")
            }
        } else if (itemId == R.id.menu_follow_section) {
            val user = FlipboardManager.instance.user
            // Follows the section this view was opened from when there is one, otherwise the shown
            // section.
            user.followSection(this.navSection ?: this.section, true, "layout", null, null)
        } else if (itemId == R.id.action_edit_section) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                SectionUsageTracker.showEditSectionMenu(activity, this.section, UsageEvent.MethodEventData.overflow_menu, "layout")
            }
        } else if (itemId == R.id.menu_view_members) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                SectionUsageTracker.showViewAllMembers(activity, this.section, "layout")
            }
        } else if (itemId == R.id.action_block_user) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                SocialHelper.toggleBlockAuthor(this.section, activity)
            }
        } else if (itemId == R.id.menu_flag_user) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                val authorId = this.section.authorUserId
                if (authorId != null) {
                    SocialHelper.ReportHelper.flagUser(authorId, this.section, activity, this.section.meta.authorUsername)
                }
            }
        } else if (itemId == R.id.menu_view_profile) {
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                val profileSectionLink = this.section.meta.profileSectionLink
                if (profileSectionLink != null) {
                    SocialHelper.promptServiceLogin(activity, profileSectionLink)
                }
            }
        } else {
            // Density is the last id handled. Any unlisted id returns false here.
            if (itemId != R.id.action_density) {
                return false
            }
            val activity = this.activityProvider.invoke()
            if (activity != null) {
                val intent = Intent(activity, SettingsDensityActivity::class.java)
                intent.putExtra("extra_section_id", this.section.remoteId)
                activity.startActivity(intent)
            }
        }
        return true
    }

    /**
     * Declared after the init block, so it is initialized only after init finishes. It is first
     * used in onCreate, which runs after construction.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { paginator.setViewSize(flipView.width, flipView.height) }
}
