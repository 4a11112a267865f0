/*
 * Builds a five-tab bottom navigation screen in which each tab pairs a presenter, whose view sits
 * in a ViewFlipper, with an icon in the bottom bar. The fourth slot holds either a TV home screen
 * or notifications, depending on a feature flag. Construction fills the flipper and the bar in
 * index order, then opens the page stored in the view model's targetPageIndex. Tab taps,
 * selectPage and back presses all go through switchPage, which moves the selected state, calls
 * onPageExit and onPageEnter on presenters, writes the new index back to the model and flips the
 * displayed child. Notification counts and view-history live data drive the badge dots.
 */
package flipboard.gui

import ads.ProfileView
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import app.feed.ThanksGate
import app.tile.TocPresenter
import app.tv.home.HomeScreen
import app.viewhistory.ViewHistoryHelper
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import notifications.NotificationsPresenter
import res.R
import search.SearchPresenter

class BottomNavController(
    activity: FlipboardActivity,
    private val model: HomeCarouselActivity.CarouselViewModel,
    homeCarouselPresenter: HomeCarouselView,
    savedInstanceState: Bundle?,
) {
    /**
     * Inflated with no parent because the whole view is exposed as a public property for the
     * caller to place; the flipper and the bar below are looked up inside it.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper = contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNavContainer: ViewGroup = contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    // pages
    private val homePage: PageEntry
    private val tocPage: PageEntry
    private val searchPage: PageEntry
    /**
     * Lazy, like tvPage, so only the entry that tvTabEnabled picks for slot 3 is ever built; the
     * other is referenced only inside the map expression.
     */
    private val notificationsPage: PageEntry by lazy {
        PageEntry(
            PAGE_KEY_NOTIFICATIONS,
            notificationsPresenter,
            BottomNavItemViewHolder(
                activity,
                bottomNavContainer,
                R.drawable.bottom_nav_notifications,
                R.string.bottom_nav_notifications_description,
            ),
        )
    }
    private val tvPage: PageEntry by lazy {
        PageEntry(
            PAGE_KEY_TV_HOME,
            tvPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_tv, R.string.bottom_nav_tv_description),
        )
    }
    private val profilePage: PageEntry

    // feature flags
    private val tvTabEnabled = ThanksGate.isThanksEnabled()
    // Notification
    private val notificationsPresenter by lazy {
        NotificationsPresenter(activity)
    }

    // TV
    private val tvPresenter by lazy {
        HomeScreen(activity)
    }

    // presenters
    private val tocPresenter: TocPresenter = TocPresenter(activity, model, true)
    private val searchPresenter: SearchPresenter = SearchPresenter(activity, viewFlipper, savedInstanceState)
    private val profilePresenter: ProfileView = ProfileView(activity)

    // states
    private val pagesByIndex: Map<Int, PageEntry>
    /**
     * Set to the home entry in init so the first forced switchPage has a holder to deselect; it
     * always holds one of the values of pagesByIndex.
     */
    private var currentPage: PageEntry
    /**
     * Badge inputs that updateBadges combines; hasNotifications becomes true for any count above
     * zero.
     */
    private var hasProfileBadge = false
    private var hasNotifications = false

    /**
     * Only the home carousel exposes feed items; every other tab yields null.
     */
    val visibleFeedItems: List<FeedItem>?
        get() {
            val presenter = currentPage.presenter
            return if (presenter is HomeCarouselView) {
                presenter.getFeedItems()
            } else {
                null
            }
        }
    /**
     * These keys differ from the PAGE_KEY constants; on home the carousel's own page id wins,
     * falling back to "home" when it has none.
     */
    val currentPageKey: String
        get() {
            val presenter = currentPage.presenter
            return when (presenter) {
                is HomeCarouselView -> presenter.getCurrentPageId() ?: PAGE_KEY_HOME
                is TocPresenter -> "bottom_nav_page_toc"
                is SearchPresenter -> "bottom_nav_page_search"
                is NotificationsPresenter -> "bottom_nav_page_notifications"
                is HomeScreen -> "bottom_nav_page_flipboard_tv_home"
                is ProfileView -> "bottom_nav_page_profile"
                else -> "bottom_nav_page_unknown"
            }
        }
    val currentSection: Section?
        get() {
            val presenter = currentPage.presenter
            return if (presenter is HomeCarouselView) {
                presenter.getCurrentSection()
            } else {
                null
            }
        }

    /**
     * Runs after all the property initializers above, so tvTabEnabled and the eagerly built
     * presenters already exist here.
     */
    init {
        homePage = PageEntry(
            PAGE_KEY_HOME,
            homeCarouselPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_home, R.string.bottom_nav_home_description),
        )
        tocPage = PageEntry(
            PAGE_KEY_TOC,
            tocPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_toc, R.string.bottom_nav_toc_description),
        )
        searchPage = PageEntry(
            PAGE_KEY_SEARCH,
            searchPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_search, R.string.bottom_nav_search_description),
        )
        profilePage = PageEntry(
            PAGE_KEY_PROFILE,
            profilePresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_profile, R.string.bottom_nav_profile_description),
        )

        // mapOf keeps insertion order, so the loop below visits indices 0 to 4 in order; that
        // makes each presenter's ViewFlipper child position equal its page index, which switchPage
        // relies on when it sets displayedChild.
        pagesByIndex = mapOf(
            PAGE_IDX_HOME to homePage,
            PAGE_IDX_TOC to tocPage,
            PAGE_IDX_SEARCH to searchPage,
            PAGE_IDX_NOTIFICATIONS_OR_TV to
                if (tvTabEnabled) tvPage else notificationsPage,
            PAGE_IDX_PROFILE to profilePage,
        )
        // Home comes first because it is inserted first; this is only the starting point for the
        // forced switch below.
        currentPage = pagesByIndex.values.first()

        for ((pageIndex, pageEntry) in pagesByIndex) {
            // Add presenter view to the view flipper
            viewFlipper.addView(pageEntry.presenter.view)
            // Prepare bottom nav item
            val itemView = pageEntry.bottomNavViewHolder.itemView
            // pageIndex and pageEntry are captured per iteration, so each icon switches to its own
            // page.
            itemView.setOnClickListener { v: View ->
                onPageTabClicked(pageEntry, this, pageIndex, v)
            }
            bottomNavContainer.addView(itemView)
        }

        // restore state
        val pageIndex = model.targetPageIndex
        // A stored index outside 0 to 4 makes construction fail rather than falling back to home.
        val initialPage = pagesByIndex[pageIndex] ?: throw IllegalArgumentException("Invalid page index: $pageIndex")
        // Forced, so the enter path runs even when the initial page is home, which already equals
        // currentPage, and onPageExit is skipped because no page has been entered yet.
        switchPage(pageIndex, initialPage, true)

        // Listen to notification count changes
        NotificationCounts.observe(activity, ::onNotificationsCountChanged)

        // Badge for profile page
        ViewHistoryHelper.getHasItemsLiveData().observe(activity) {
            hasProfileBadge = it
            updateBadges()
        }
    }

    fun onBackPressed(): Boolean {
        val presenter = currentPage.presenter
        return if (presenter is HomeCarouselView) {
            presenter.onBackPressed()
        } else {
            // A non-home tab consumes back by returning home; this lookup always finds an entry
            // because index 0 is a key in the map literal.
            val homePageEntry = pagesByIndex[PAGE_IDX_HOME]
            if (homePageEntry != null) {
                switchPage(PAGE_IDX_HOME, homePageEntry)
            }
            true
        }
    }

    fun refreshNotifications() {
        // With the TV tab on there is no notifications page, so nothing is refreshed.
        if (!tvTabEnabled) {
            notificationsPresenter.refresh()
        }
    }

    private fun onNotificationsCountChanged(count: Int) {
        hasNotifications = count > 0
        updateBadges()
    }

    /**
     * Restore the presenter state to the same as initial state (can be clicked when already in
     * focus).
     */
    private fun restorePresenter(entry: PageEntry, bundle: Bundle?) {
        // Reached from switchPage when the chosen tab is already current; HomeScreen has no branch
        // here, so reselecting the TV tab does nothing.
        val presenter = entry.presenter
        if (presenter is HomeCarouselView) {
            presenter.onBackPressed()
        } else if (presenter is TocPresenter) {
            presenter.reset()
        } else if (presenter is SearchPresenter) {
            presenter.reset(bundle)
        } else if (presenter is NotificationsPresenter) {
            presenter.reset()
        } else if (presenter is ProfileView) {
            presenter.refreshCurrentContent()
        }
    }

    /**
     * Unknown indices are ignored; the switch is not forced, so selecting the current page
     * restores it instead of entering it again.
     */
    fun selectPage(pageIndex: Int, detailBundle: Bundle?, sectionTrigger: String?) {
        val pageEntry = pagesByIndex[pageIndex]
        if (pageEntry != null) {
            switchPage(pageIndex, pageEntry, false, detailBundle, sectionTrigger)
        }
    }

    /**
     * Example: on home (0), choosing search (2) deselects home, calls home's onPageExit, selects
     * search, stores 2 in the model, enters search with trigger "bottom_nav" and shows flipper
     * child 2; choosing search again goes to restorePresenter instead.
     */
    private fun switchPage(
        pageIndex: Int,
        entry: PageEntry,
        isForced: Boolean = false,
        detailBundle: Bundle? = null,
        sectionTrigger: String? = null,
    ) {
        // avoid reloading presenter if already in focus
        if (isForced || entry != currentPage) {
            currentPage.bottomNavViewHolder.setSelectedState(false)
            if (!isForced) {
                currentPage.presenter.onPageExit()
            }
            currentPage = entry
            // Stored in the model so that init reads it back as the initial page on the next
            // construction.
            model.targetPageIndex = pageIndex
            entry.bottomNavViewHolder.setSelectedState(true)
            entry.presenter.onPageEnter(detailBundle, sectionTrigger ?: "bottom_nav")
            viewFlipper.displayedChild = pageIndex
        } else {
            restorePresenter(currentPage, detailBundle)
        }
    }

    /**
     * Anchors the caller's education UI on the profile tab icon and returns whatever the callback
     * reports.
     */
    fun showEducation(tryShowEdu: (View) -> Boolean): Boolean {
        val eduAnchor = profilePage.bottomNavViewHolder.itemView
        return tryShowEdu(eduAnchor)
    }

    /**
     * Update visibility of badges according to the current badge states
     */
    private fun updateBadges() {
        // With the TV tab there is no notifications tab, so notifications and view history share
        // the profile dot; for example, a count of 3 with no history still shows the profile dot.
        if (tvTabEnabled) {
            profilePage.bottomNavViewHolder.setDotVisible(
                hasNotifications || hasProfileBadge,
            )
        } else {
            pagesByIndex[PAGE_IDX_NOTIFICATIONS_OR_TV]
                ?.bottomNavViewHolder
                ?.setDotVisible(hasNotifications)
            profilePage.bottomNavViewHolder.setDotVisible(hasProfileBadge)
        }
    }

    /**
     * nav is always this controller, as passed by the click listener in init.
     */
    private fun onPageTabClicked(nextPage: PageEntry, nav: BottomNavController, pageIndex: Int, v: View?) {
        // Post usage only on page changes
        if (nextPage != nav.currentPage) {
            val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general,
            )
            usageEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.home_tab
            usageEvent[UsageEvent.CommonEventData.method] = nextPage.pageKey
            usageEvent[UsageEvent.CommonEventData.nav_from] = nav.currentPage.pageKey
            usageEvent.submit(true)
        }
        switchPage(pageIndex, nextPage)
    }

    private class PageEntry(
        val pageKey: String,
        val presenter: PagePresenter,
        val bottomNavViewHolder: BottomNavItemViewHolder,
    )

    /**
     * The item view is inflated against parent without being attached to it; the loop in init adds
     * it to the bar.
     */
    private class BottomNavItemViewHolder(
        context: Context,
        parent: ViewGroup,
        iconRes: Int,
        contentDescription: Int,
    ) {
        private val icon: ImageView
        private val dot: View
        private val bottomLine: View
        val itemView: View

        init {
            itemView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
            icon = itemView.findViewById(R.id.bottom_nav_view_icon)
            dot = itemView.findViewById(R.id.bottom_nav_view_dot)
            bottomLine = itemView.findViewById(R.id.bottom_nav_view_bottom_line)
            icon.setImageResource(iconRes)
            icon.setAlpha(ALPHA_INACTIVE)
            icon.contentDescription = context.getString(contentDescription)
        }

        fun setSelectedState(selected: Boolean) {
            icon.setSelected(selected)
            icon.setAlpha(if (selected) ALPHA_ACTIVE else ALPHA_INACTIVE)
            // INVISIBLE keeps the line's space reserved in both states, while the badge dot uses
            // GONE.
            bottomLine.setVisibility(if (selected) View.VISIBLE else View.INVISIBLE)
        }

        fun setDotVisible(visible: Boolean) {
            dot.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }

        companion object {
            private const val ALPHA_ACTIVE = 1f
            private const val ALPHA_INACTIVE = 0.32f
        }
    }

    companion object {
        private const val PAGE_KEY_HOME = "home"
        private const val PAGE_KEY_TOC = "toc"
        private const val PAGE_KEY_SEARCH = "search"
        private const val PAGE_KEY_TV_HOME = "flipboard_tv_home"
        private const val PAGE_KEY_NOTIFICATIONS = "notifications"
        private const val PAGE_KEY_PROFILE = "profile"

        /**
         * These must match the insertion order of pagesByIndex, because each index is also the
         * ViewFlipper child position.
         */
        private const val PAGE_IDX_HOME = 0
        private const val PAGE_IDX_TOC = 1
        private const val PAGE_IDX_SEARCH = 2
        private const val PAGE_IDX_NOTIFICATIONS_OR_TV = 3
        private const val PAGE_IDX_PROFILE = 4
    }
}
