/*
 * Shows one section on screen, or for a single-URL section may jump straight to its preselected
 * first item instead. onCreate resolves the section from the intent's id, then either shows it at
 * once (feed type set or ephemeral) or starts a refresh and waits for the fetch to end or fail.
 * showSection builds a QuaraVanContainer or a SectionView as the presenter, and the lifecycle
 * methods forward create, loading, background and destroy calls to it. Subscriptions are split
 * into item-level ones, dropped once the section is shown, and section-level ones, dropped in
 * onDestroy. SectionViewModel holds the nav-from title and an active flag that stops the first
 * item from being auto-opened twice.
 */
package flipboard.activities

import ads.ScrollToTopHost
import account.TabStateViewModel
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import app.feed.SectionStateProvider
import app.feed.bindTo
import app.quaravan.QuaraVanContainer
import flipboard.app.AppState
import flipboard.gui.bindActivityView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionView
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.tryShowAcceptInviteToContributeDialog
import flipboard.model.toValidItem
import flipboard.service.BoardRemoved
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.MagazineRemoved
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import res.ColorRes
import res.DimenRes
import res.IdRes
import res.LayoutRes
import rx.EmptyObserver
import util.getColor
import util.observeOnMainThread

class SectionActivity : FlipboardActivity() {
    private val contentView by bindActivityView<ViewGroup>(IdRes.sectionContent)
    private val loadingView by bindActivityView<ProgressBar>(IdRes.sectionLoadingIndicator)
    /**
     * Lives only until showSection runs, which disposes and clears these, so later fetch events
     * can no longer call showSection again.
     */
    private val itemDisposables: MutableList<io.reactivex.rxjava3.disposables.Disposable> = arrayListOf()
    /**
     * Kept for the whole activity and disposed in onDestroy.
     */
    private val sectionDisposables: MutableList<io.reactivex.rxjava3.disposables.Disposable> = arrayListOf()
    private val viewModel: SectionViewModel by lazy { ViewModelProvider(this)[SectionViewModel::class.java] }
    /**
     * Null until showSection runs; lifecycle calls use safe calls, so events before then are
     * dropped, except resume, which is recorded in presentPending.
     */
    private var sectionPresenter: ScrollToTopHost? = null
    /**
     * Set when onResume runs before a presenter exists; showSection then replays setLoading(true,
     * true), and onPause clears it.
     */
    private var presentPending = false
    private lateinit var section: Section
    private var stoppedInBackground = false

    /**
     * Plain substring test; it chooses the first-item shortcut and the 1 rather than 0 passed to
     * refreshSection.
     */
    private val isSingleUrlSection: Boolean
        get() = section.tocRemoteId.contains("singleurl")

    override fun getTabStateViewModel(): SectionViewModel? = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup is skipped and saved state discarded; section stays uninitialized, which is why
        // onDestroy, onDetachedFromWindow and getCurrentSection check isInitialized.
        if (isFinishing || isFinalized) {
            super.onCreate(null)
            return
        }

        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // Throws IllegalArgumentException when the intent has no section id.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        section = FlipboardManager.instance.user.getSectionById(sectionId)
        FlipboardManager.instance.crashInfo.lastSectionId = sectionId

        // section is assigned before super.onCreate, so the lateinit field is set before
        // getCurrentSection() can be called from then on.
        super.onCreate(savedInstanceState)

        viewModel.setNavFrom(navFrom)
        backEnabled = true

        setContentView(LayoutRes.sectionActivity)
        loadingView.indeterminateDrawable.setColorFilter(
            getColor(this, ColorRes.loadingIndicatorColor),
            PorterDuff.Mode.SRC_IN,
        )

        sectionDisposables.add(FeedItemActions.observeItemActionEvents(this, contentView))

        val sectionChanges = section.sectionChangedObservable.observeOnMainThread()
        // Invite events open the accept dialog; all other change events pass through unused.
        val sectionChangesWithActions = sectionChanges.doOnNext {
            if (it is Section.SectionChanged.InviteToContribute) {
                tryShowAcceptInviteToContributeDialog(this, section, it.invite)
            }
        }
        sectionDisposables.add(sectionChangesWithActions.bindTo(this).subscribeWith(EmptyObserver()))

        // Either path ends in tryOpenItemOrShowSection; in the fetch path both FetchEnded and
        // Error lead there, so a failed fetch still shows the section.
        if (section.feedType != null || section.isEphemeral) {
            tryOpenItemOrShowSection(savedInstanceState)
        } else {
            val itemEvents = section.itemEventBus.events().observeOnMainThread()
            val itemsWithReload = itemEvents.doOnNext {
                if (it is Section.SectionItemEvent.FetchEnded || it is Section.SectionItemEvent.Error) {
                    tryOpenItemOrShowSection(savedInstanceState)
                }
            }
            itemDisposables.add(itemsWithReload.bindTo(this).subscribeWith(EmptyObserver()))
            // The event handler is subscribed first, so it is already listening when this refresh
            // emits its events.
            FeedUpdater.refreshSection(
                section,
                false,
                section.shouldAutoRefresh(),
                if (isSingleUrlSection) 1 else 0,
            )
        }

        // close this screen when a magazine or board is removed
        val magazineOrBoardRemoved = User2.eventBus.events()
            .filter { it is MagazineRemoved || it is BoardRemoved }
            .bindTo(this)
        // Any magazine or board removal closes the screen, whichever one was removed; this
        // subscription relies on bindTo(this) rather than sectionDisposables.
        magazineOrBoardRemoved
            .observeOnMainThread()
            .doOnNext { finish() }
            .subscribe()
    }

    /**
     * The first item is opened only when it is preselected and the view model is not yet active;
     * setting active first means a later call shows the section instead. Opening replaces this
     * screen with no transition and finishes it.
     */
    private fun tryOpenItemOrShowSection(savedInstanceState: Bundle?) {
        if (isSingleUrlSection) {
            // An empty item list or an item that does not convert gives null, which falls through
            // to showSection.
            val item = section.items.firstOrNull()?.toValidItem()
            val firstItem = item?.takeIf { it.legacyItem.preselected && !viewModel.isActive }
            if (firstItem != null) {
                viewModel.setActive(true)
                SectionItemNavigator.openItem(
                    firstItem,
                    section,
                    0,
                    activity = this@SectionActivity,
                    launchedByFlipboard = true,
                    view = null,
                    navFrom = viewModel.title,
                )
                overridePendingTransition(0, 0)
                finish()
            } else {
                showSection(section, viewModel.title, savedInstanceState)
            }
        } else {
            showSection(section, viewModel.title, savedInstanceState)
        }
    }

    private fun showSection(
        section: Section,
        navFrom: String,
        savedInstanceState: Bundle?,
    ) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
        // Without this, another FetchEnded or Error event would run showSection again and add a
        // second root view.
        for (d in itemDisposables) {
            d.dispose()
        }
        itemDisposables.clear()

        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        val navFromSection = navFromSectionId?.let {
            FlipboardManager.instance.user.findSectionById(it)
        }
        val navFromItemId = intent.getStringExtra("extra_nav_from_item_id")
        // Null whenever there is no nav-from section or no matching item.
        val navFromItem = navFromSection?.findItem(navFromItemId)
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        // True on tablets, Samsung launches, or when navigation is hidden; passed to
        // QuaraVanContainer and as showInfoBar.
        val hasToCReference = isTablet || launchedFromSamsung || !showNavigation

        val filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        val rootView: View = if (FlipboardManager.instance.isPhone() || section.shouldAutoRefresh()) {
            if (section.isBundle || section.nglConfig != null) {
                // Bundles and sections with an nglConfig have orientation set to 2.
                orientationController.orientation = 2
            }
            val view = QuaraVanContainer(
                this,
                viewModel,
                section,
                navFrom,
                navFromSection,
                navFromItem,
                filter,
                hasToCReference,
                false,
                resources.getDimensionPixelSize(DimenRes.quaraVanSize),
                showFlipView = true,
            )
            sectionPresenter = view
            view.contentContainer
        } else {
            val view = SectionView(
                navFrom,
                navSection = navFromSection,
                coverStoryType = null,
                item = navFromItem,
                filter = filter,
                isTopLevel = true,
                section = section,
                showSectionHeader = true,
                pullToRefreshEnabled = !section.isEphemeral,
                showInfoBar = hasToCReference,
                showSectionCover = true,
                visible = true,
                activityProvider = { this@SectionActivity },
            )
            setFlipView(view.pageFlipView)
            sectionPresenter = view
            view.contentView
        }

        // The presenter's view goes into sectionContainer, not into contentView where the loading
        // view sat.
        findViewById<ViewGroup>(IdRes.sectionContainer).addView(rootView)

        // Gets back the bundle onSaveInstanceState stored, which exists only if the presenter was
        // not at the top.
        sectionPresenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))

        // Replays a resume that happened before the presenter existed.
        if (presentPending) {
            presentPending = false
            sectionPresenter?.setLoading(true, true)
        }
    }

    override fun onDestroy() {
        for (d in sectionDisposables) {
            d.dispose()
        }
        sectionDisposables.clear()

        // Guarded because onCreate may have returned before section was assigned.
        if (::section.isInitialized) section.setAdMetrics(null)

        sectionPresenter?.onDestroy()

        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Marks the section read with a null item.
        if (::section.isInitialized) FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so a showSection after pausing does not start loading while paused.
        presentPending = false
        sectionPresenter?.setLoading(false, animate = true)
    }

    override fun onResume() {
        super.onResume()
        val presenter = sectionPresenter
        if (presenter != null) {
            presenter.setLoading(true, animate = true)
        } else {
            presentPending = true
        }
        // Posted to the view's queue, so AppState is told after onResume returns.
        contentView.post {
            AppState.onActivityResumed(this@SectionActivity)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // the presenter state is only kept when it is not scrolled to the top
        sectionPresenter?.savedInstanceState?.let {
            // At the top, or with no presenter, nothing is stored and the presenter starts fresh.
            val savedState = if (sectionPresenter?.isAtTop == false) it else null
            if (savedState != null) {
                outState.putBundle("section_presenter", savedState)
            }
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.launch(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()
        val intent = getIntent()
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // After 300 ms every other SectionActivity is finished; removing the extra inside the
            // delayed block keeps a later onStart of this activity from repeating it.
            FlipboardManager.instance.postDelayedFunction(300L) {
                forEachActivity(SectionActivity::class.java) {
                    if (it != this) {
                        it.finish()
                    }
                }
                // only do this once
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        // Set by every onStop, so any restart after a stop counts as returning from the
        // background.
        if (stoppedInBackground) {
            sectionPresenter?.setNavFromBackground()
            stoppedInBackground = false
        }
    }

    override fun onStop() {
        stoppedInBackground = true
        super.onStop()
    }

    override fun getFeedItems() = sectionPresenter?.feedItems
    /**
     * Null before onCreate assigns section or when onCreate bailed out early.
     */
    override fun getCurrentSection() = if (::section.isInitialized) section else null

    override fun getPageName(): String = "section"

    companion object IntentFactory {
        /**
         * Keys match those read in onCreate, showSection and onStart; null ids are stored as null
         * extras and read back as null.
         */
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String?,
            navFromItemId: String?,
            shouldFinishOtherActivities: Boolean,
            filter: UsageEvent.Filter?,
        ): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("should_finish_other_section_activities", shouldFinishOtherActivities)
            return intent
        }
    }

    /**
     * Obtained through ViewModelProvider, so it outlives activity recreation and keeps the active
     * flag across it.
     */
    class SectionViewModel : TabStateViewModel(), SectionStateProvider {
        private var presented = false

        /**
         * Exposed as sectionViews; callers get this map itself, not a copy.
         */
        private val presenters = mutableMapOf<Section, SectionViewTracker>()

        private var navFrom = "unknown"

        /**
         * Public mutable map handed out as is; this class never writes it.
         */
        override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        private var sectionTitles: MutableMap<Section, String> = mutableMapOf()

        fun setNavFrom(navFrom: String) {
            this.navFrom = navFrom
        }

        override val isActive: Boolean
            get() = presented

        /**
         * Returns the live map; later changes to sectionTitles are visible through it.
         */
        override val sectionNames: MutableMap<Section, String>
            get() = sectionTitles

        /**
         * Backs isActive; only tryOpenItemOrShowSection sets it here.
         */
        override fun setActive(active: Boolean) {
            presented = active
        }

        override val sectionViews: MutableMap<Section, SectionViewTracker>
            get() = presenters

        /**
         * The nav-from string, defaulting to unknown, used as navFrom for showSection and
         * openItem.
         */
        override val title: String
            get() = navFrom
    }
}
