/*
 * Builds the TV home page: a vertical list of rows fed by a TvAdapter, a pull-to-refresh layout
 * and a button that opens the table of contents. Entering the page, pulling to refresh and an
 * account removal all call refresh2. refresh2 waits for both the premium content guide and freshly
 * updated sections before handing them to the adapter. User events arriving on the main thread
 * also decide whether the follow button shows. Clicks on items and section links leave the page
 * through the navigators.
 */
package app.tv.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import app.feed.ThanksGate
import app.feed.bindToView
import app.feed.isThanksSection
import extensions.observeOnMainThread
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.PageContent
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigFolder
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.AccountRemoved
import flipboard.service.AppConfig
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.SectionsChanged
import flipboard.service.ServiceEvent
import flipboard.service.User2
import flipboard.tv.FlipboardTvTocActivity
import flipboard.tv.TvAdapter
import observers.EmptyObserver

class HomeScreen(val activity: FlipboardActivity) : PageContent {
    /**
     * Callbacks the row holders use to report clicks; itemListener below is the one
     * implementation.
     */
    interface ItemListener {
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View)
    }

    /**
     * Inflated without a parent, so the root's layout params are not applied until it is attached
     * elsewhere; getView returns this root.
     */
    @SuppressLint("InflateParams")
    private val rootView = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, null)
    private val followButton: View
    private val itemListener = object : ItemListener {
        override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View) {
            val currentUser = FlipboardManager.instance.user
            // Looks first in the sections last shown on the page, matched by remoteId, and falls
            // back to the user's own sections by id.
            val section = shownSections.firstOrNull { it.remoteId == sectionId } ?: currentUser.getSectionById(sectionId)
            SectionItemNavigator.openItem(item,
                    section,
                    0,
                    null,
                    activity, false,
                    itemView,
                    "flipboard_tv_home")
        }

        override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
            // The local-TV section, recognised by the remote id configured in AppConfig, opens its
            // own activity; every other link goes through SectionNavigator.
            if (sectionLink.remoteId == AppConfig.getInstance().flipboardTvLocalRemoteId) {
                FlipboardLocalTvActivity.start(activity)
            } else {
                SectionNavigator.fromValidLink(sectionLink).startActivity(activity, "flipboard_tv_home")
            }
        }
    }


    private val adapter: TvAdapter
    private val refreshLayout: SwipeRefreshLayout
    private var loading = false

    init {
        followButton = rootView.findViewById<View>(R.id.tv_home_following_button).apply {
            setOnClickListener(this@HomeScreen::openToc)
        }
        adapter = TvAdapter(activity, itemListener)
        refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.tv_home_swipe_refresh).apply {
            setColorSchemeResources(R.color.tv_refresh_indicator)
            setOnRefreshListener(this@HomeScreen::onRefresh)
        }

        rootView.findViewById<RecyclerView>(R.id.tv_home_recycler_view).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@HomeScreen.adapter
        }

        updateFollowingButtonVisibility()

        // Events are delivered on the main thread so handleEvent may touch views directly.
        User2.eventBus.events().observeOnMainThread().doOnNext(this::handleEvent).bindToView(rootView).subscribe()
    }

    private fun handleEvent(event: ServiceEvent) {
        // Events other than these three types are ignored.
        when (event) {
            is AccountRemoved -> {
                refresh2()
            }
            is SectionsChanged, is FollowingChanged -> {
                updateFollowingButtonVisibility()
            }
        }

    }

    /**
     * The view parameter exists only so the method fits View.OnClickListener.
     */
    private fun openToc(view: View?) {
        FlipboardTvTocActivity.launch(activity, "flipboard_tv_home")
    }

    private fun refresh2() {
        // Guards against overlapping loads; loading is cleared only in onLoadComplete, after the
        // zipped stream ends.
        if (loading) return
        loading = true
        refreshLayout.isRefreshing = true

        // Users with full thanks access get one configured content list, and everyone else gets
        // the no-subscription list.
        val contents = if (ThanksGate.hasAllThanksAccess()) {
            AppConfig.getInstance().flipboardTvHomeContents
        } else {
            AppConfig.getInstance().flipboardTvHomeContentsNoSub
        }
        //refresh guide
        val guide = FlipboardManager.instance.flapClient.client.fetchPremiumContentGuide()
                .subscribeOnIo()
        //refresh sections
        val s1 = io.reactivex.rxjava3.subjects.PublishSubject.create<List<Section>>().toSerialized()

        // This subscribes before refreshSections runs, because a PublishSubject drops anything
        // pushed before a subscriber exists. subscribeOnIo affects only guide, so the subscription
        // to s1 is already in place when this call returns. zip waits for one value from each side
        // and emits them as one pair.
        io.reactivex.rxjava3.core.Observable.zip(guide, s1) { contentGuide, sectionList -> zipGuideAndSections(contentGuide, sectionList) }
                .observeOnMainThread()
                .doOnNext { applyContents(contents, it) }
                .doFinally(this::onLoadComplete)
                .subscribe(EmptyObserver<Pair<ConfigContentGuide, List<Section>>>())
        // Content entries with no remoteId, or whose lookup returns null, are left out of the
        // refresh.
        val sections =
                contents.mapNotNull { i ->
                    i.remoteId?.let {
                        FlipboardManager.instance.user.getSectionById(it)
                    }

                }
        // s1 is handed to the updater as the subject the zip above listens to.
        FeedUpdater.refreshSections(
                sections,
                true,
                false,
                30,
                null,
                emptyMap(),
                null,
                s1)
    }

    /**
     * Runs from doFinally on completion, error or disposal, so the spinner and the loading guard
     * reset in each case.
     */
    private fun onLoadComplete() {
        loading = false
        refreshLayout.isRefreshing = false
    }

    override fun onPageEnter(bundle: Bundle?, transitionType: String?) {
        refresh2()
    }

    override fun onPageExit() {
    }

    override fun getView() = rootView

    /**
     * Stores the sections for later click lookups, then takes the first guide folder in the
     * premium group. That folder's sections, or null when there is no such folder, become the
     * adapter's promo sections. Each guide section is cast to ConfigFolder during the search.
     */
    private fun applyContents(contents: List<FlipboardTvContentGroup>, p: Pair<ConfigContentGuide, List<Section>>) {

        val (guide, sections) = p
        shownSections = sections
        val latestFolder = guide.sections?.firstOrNull { (it as ConfigFolder).isGroup("premium") } as ConfigFolder?
        val promoSections = latestFolder?.sections
        adapter.update(contents, sections, promoSections)
    }

    private fun onRefresh(){
        refresh2()
    }

    /**
     * The button shows only while at least one of the user's sections counts as a thanks section;
     * an empty section list hides it.
     */
    private fun updateFollowingButtonVisibility() {
        val isFollowing = FlipboardManager.instance.user.sections.any { section ->
            section.isThanksSection()
        }
        followButton.visibility = if (isFollowing) View.VISIBLE else View.GONE


    }

    companion object {
        /** The sections whose items the rows show, kept so the video screen finds those the user does not follow. */
        var shownSections: List<Section> = emptyList()
            private set

        /**
         * Combiner for zip that keeps the guide and section list together for applyContents.
         */
        private fun zipGuideAndSections(guide: ConfigContentGuide, sections: List<Section>): Pair<ConfigContentGuide, List<Section>> {
            return Pair(guide, sections)
        }
    }
}
