/*
 * Hosts the home screen, where a bottom navigation controller wraps a carousel view and both share
 * one retained CarouselViewModel. Other screens start it through the companion's intent builders,
 * which encode a LaunchTarget as extras; onCreate reads those extras into the view model once, and
 * onNewIntent reads them again to switch pages. Launches that should be redirected are forwarded
 * and finished before any UI is built, so later callbacks check whether the controller exists. On
 * each resume, at most one pending prompt is shown, chosen by the startup flags that onPause
 * clears. A static performance trace starts in onCreate and is closed by stopTraceWith.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.perf.metrics.Trace
import account.TabStateViewModel
import app.experiments2.NglExperiment
import app.feed.FlipboardLauncher
import app.feed.LocationPrompts
import app.feed.SectionStateProvider
import tile.TilePresenter
import app.usage.UsageEvents
import app.viewhistory.ViewHistoryHelper
import flipboard.activities.FlipboardActivity
import flipboard.app.AppState
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ServiceAlerts
import flipboard.service.Section
import flipboard.service.getGlobalSharedPrefs
import flipboard.util.LaunchIntents
import flipboard.util.Logger
import extensions.ViewUtils
import perf.PerformanceTraces
import settings.ExperimentSettings

/**
 * Home activity hosting the carousel and the bottom navigation UI.
 */
class HomeCarouselActivity : FlipboardActivity() {
    /**
     * Destinations a caller can request. createIntentWithTarget turns each one into a target
     * scheme, a section id, a page index and page extras.
     */
    sealed class LaunchTarget {
        /**
         * Left open so that CoverStoriesTarget counts as a section launch with a fixed id.
         */
        open class SectionTarget(val sectionId: String) : LaunchTarget()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class TopicsTarget : LaunchTarget()
        class CreateBoardTarget : LaunchTarget()
        class ContentGuideTarget(val groupId: String? = null) : LaunchTarget()
        class HomeTarget : LaunchTarget()
        class NotificationsTarget : LaunchTarget()
        class ActivityTarget : LaunchTarget()
    }

    /**
     * Holds tab, tile and section state for the controller and the carousel view, which both get
     * this same instance. Each interface property is a plain backing field with no logic of its
     * own.
     */
    class CarouselViewModel : TabStateViewModel(), SectionStateProvider, TilePresenter.State {
        var targetPageIndex: Int = 0
        var targetSectionId: String? = null
        var targetCategory: String? = null

        private var initialized: Boolean = false

        override val title: String
            get() = "home_carousel"

        /**
         * Runs the given block only on the first call for this view model instance. Because the
         * ViewModel outlives configuration changes, a recreated activity does not read the intent
         * extras again.
         */
        fun initialize(
                initialization: (CarouselViewModel) -> Unit
        ) {
            if (initialized) {
                return
            }
            initialized = true

            initialization(this)
        }

        private var paused = false
        override fun isPaused(): Boolean {
            return paused
        }
        override fun setPaused(paused: Boolean) {
            this.paused = paused
        }

        private var autoRefresh = false
        /**
         * The active flag is stored as autoRefresh, and isActive reads it back.
         */
        override fun setActive(active: Boolean) {
            autoRefresh = active
        }
        override val isActive: Boolean
            get() = autoRefresh

        /**
         * These maps are created empty here and filled by the code that receives the view model.
         */
        override val sectionFlags = mutableMapOf<Section, Boolean>()

        override val sectionNames = mutableMapOf<Section, String>()

        private var tileTitle: CharSequence = ""
        override fun getTitle2(): CharSequence {
            return tileTitle
        }
        override fun setTitle(title: CharSequence) {
            this.tileTitle = title
        }

        private var filterMode: TilePresenter.FilterMode = TilePresenter.FilterMode.ALL
        override fun getFilterMode(): TilePresenter.FilterMode {
            return filterMode
        }
        override fun setFilterMode(filterMode: TilePresenter.FilterMode) {
            this.filterMode = filterMode
        }

        private var sortOrder: TilePresenter.SortOrder = TilePresenter.SortOrder.USER_DEFINED
        override fun getSortOrder(): TilePresenter.SortOrder {
            return sortOrder
        }
        override fun setSortOrder(sortOrder: TilePresenter.SortOrder) {
            this.sortOrder = sortOrder
        }

        override val sectionViews = mutableMapOf<Section, SectionViewTracker>()
    }

    private lateinit var bottomNavUiPresenter: BottomNavController
    private lateinit var homeCarouselPresenter: HomeCarouselView

    /**
     * Scoped to this activity through ViewModelProvider, so the same instance comes back after a
     * rotation.
     */
    private val viewModel: CarouselViewModel by lazy {
        ViewModelProvider(this).get(CarouselViewModel::class.java)
    }

    private var isStartup = false
    private var isFirstLaunch = false

    /**
     * Returns a new mutable copy of the controller's visible items, or an empty list when it has
     * none.
     */
    override fun getFeedItems(): MutableList<FeedItem> {
        return bottomNavUiPresenter.visibleFeedItems?.toMutableList() ?: mutableListOf()
    }

    override fun getCurrentSectionKey(): String {
        return bottomNavUiPresenter.currentPageKey
    }

    override fun getCurrentSection(): Section? {
        return bottomNavUiPresenter.currentSection
    }

    /**
     * Returns true when the back press was consumed. The open side panel is closed first, then the
     * controller gets a chance, and false lets the back press go on unhandled.
     */
    private fun handleBackPressed(): Boolean {
        if (sidePanel.isOpen()) {
            sidePanel.close()
            return true
        }
        if (bottomNavUiPresenter.onBackPressed()) {
            return true
        }
        return false
    }

    /**
     * Actions the carousel queued before the home feed existed run only after the superclass has
     * finished its own handling.
     */
    override fun onHomeFeedReady() {
        super.onHomeFeedReady()
        homeCarouselPresenter.runPendingAction()
    }

    override fun getTabStateViewModel(): CarouselViewModel {
        return viewModel
    }

    /**
     * The result goes to the carousel view and also to the location prompts, under the same
     * "app_launch" source that showPendingPrompts uses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationPrompts.onActivityResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate, so the measured time includes the superclass setup.
        contentTrace = PerformanceTraces.start("Time to home feed content")
        super.onCreate(savedInstanceState)

        isHomeActivity = true

        // The origin decides the flags that gate the opt-in prompts. For example, "startup" sets
        // only isStartup, and a missing extra becomes "unknown", which sets neither flag.
        val from = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        isFirstLaunch = from == "firstlaunch"
        isStartup = from == "startup"

        // A redirected launch never builds the presenters, so the lateinit fields stay unset.
        // onNewIntent and onDestroy check for that.
        if (FlipboardManager.instance.shouldRedirectLaunch()) {
            if (FlipboardManager.instance.isBoxer) {
                FlipboardLauncher.openFlipboard(this, from, "briefing_plus_unknown")
            } else {
                getGlobalSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val intent = LaunchIntents.create(this)
                // Passes all of this launch's extras on to the replacement activity.
                intent.putExtras(getIntent())
                startActivity(intent)
            }
            finish()
            return
        }

        setSidePanelEnabled(true)

        // On the first creation, the page index defaults to 0 and the category and section id may
        // be null.
        viewModel.initialize {
            it.targetPageIndex = ViewUtils.getInt(intent, EXTRA_TARGET_PAGE_INDEX, 0)
            it.targetCategory = ViewUtils.getString(intent, EXTRA_TARGET)
            it.targetSectionId = ViewUtils.getString(intent, EXTRA_TARGET_SECTION_ID)
        }

        // The carousel is built first because the controller takes it as a constructor argument,
        // and the content view comes from the controller.
        homeCarouselPresenter = HomeCarouselView(this, viewModel, savedInstanceState)
        val pageExtras = ViewUtils.getBundle(intent, "extra_target_page_extras")
        bottomNavUiPresenter = BottomNavController(this, viewModel, homeCarouselPresenter, pageExtras)
        setContentView(bottomNavUiPresenter.contentView)

        usesDefaultLayout = false

        setOnBackPressedHandler { handleBackPressed() }

        if (ViewUtils.getString(intent, "launch_from") == "widget") {
            UsageEvents.submitWidgetEvent(intent, "auth/flipboard/coverstories", null, null)
        }
        val currentUser = FlipboardManager.instance.currentUser
        // Clears the user's expiration once it has passed the current time.
        if (currentUser.isExpiredAt(System.currentTimeMillis())) {
            currentUser.setExpiration(null)
        }
        ExperimentSettings.register(this, "home_carousel")
    }

    override fun onResume() {
        super.onResume()
        ServiceAlerts.maybeShowRateMePrompt(this)

        // Posting runs the prompts after the current resume pass. If a pause happens first, the
        // flags are already false and only the two consent checks can still show.
        getUiHandler().post {
            showPendingPrompts(this)
        }
    }

    override fun onPause() {
        // reset startup and first-launch flags
        isStartup = false
        isFirstLaunch = false
        super.onPause()
    }

    /**
     * Shows the first prompt that applies, in this order:
     *  - GDPR consent
     *  - local topics intro
     *  - NGL toggle EDU
     *  - view history EDU
     *  - GDPR consent, forcing a use of the consent library
     *
     *  All but the first are shown only when launched from "startup" and not on first launch.
     */
    private fun showPendingPrompts(activity: HomeCarouselActivity) {
        if (AppState.showConsentPromptIfNeeded(activity)) {
            val logger = Logger.main
            if (logger.isEnabled()) {
                Log.d(if (logger == Logger.main) Logger.getTag() else Logger.getTag() + ": " + logger.getName(), "attempting to show GDPR consent prompt")
            }
            return
        }

        // For example, a "startup" launch that is not a first launch allows the later prompts,
        // while "firstlaunch" allows only the first consent check.
        val shouldShowOptInPrompts = !isFirstLaunch && isStartup
        if (shouldShowOptInPrompts) {
            if (LocationPrompts.showLocationPromptIfNeeded(activity, "app_launch")) {
                val logger = Logger.main
                if (logger.isEnabled()) {
                    Log.d(if (logger == Logger.main) Logger.getTag() else Logger.getTag() + ": " + logger.getName(), "showing local topics prompt")
                }
                return
            }

            if (NglExperiment.showNglOptInPrompt(activity)) {
                val logger = Logger.main
                if (logger.isEnabled()) {
                    Log.d(if (logger == Logger.main) Logger.getTag() else Logger.getTag() + ": " + logger.getName(), "showing NGL toggle edu")
                }
                return
            }

            if (bottomNavUiPresenter.showEducation(ViewHistoryHelper::showHomeEduTooltip)) {
                val logger = Logger.main
                if (logger.isEnabled()) {
                    Log.d(if (logger == Logger.main) Logger.getTag() else Logger.getTag() + ": " + logger.getName(), "Showing view history EDU")
                }
                return
            }

            if (AppState.showConsentPrompt(activity, true)) {
                val logger = Logger.main
                if (logger.isEnabled()) {
                    Log.d(if (logger == Logger.main) Logger.getTag() else Logger.getTag() + ": " + logger.getName(), "attempting to show GDPR consent prompt, forcing a use of the consent library")
                }
                return
            }
        }
    }

    /**
     * Only the page selection is updated. The view model's target fields set in onCreate are left
     * as they were.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Navigate to the target page
        val targetPageIndex = ViewUtils.getInt(intent, EXTRA_TARGET_PAGE_INDEX, 0)
        val pageExtras = ViewUtils.getBundle(intent, "extra_target_page_extras")
        val flipboard_nav_from = ViewUtils.getString(intent, "flipboard_nav_from")
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.selectPage(targetPageIndex, pageExtras, flipboard_nav_from)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // This may run after a redirected launch finished without building the controller.
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.refreshNotifications()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TARGET_PAGE_INDEX = "extra_target_page_index"

        const val EXTRA_TARGET = "extra_home_carousel_target"
        const val EXTRA_TARGET_SECTION_ID = "extra_home_carousel_target_section_id"

        @JvmStatic
        fun buildIntent(context: Context, navFrom: String): Intent {
            return createIntentWithTarget(context, navFrom, null)
        }

        @JvmStatic
        fun createIntentWithTarget(context: Context, navFrom: String, target: LaunchTarget?): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)

            intent.putExtra("flipboard_nav_from", navFrom)
            // The two flags together clear the existing task, so this activity becomes the root of
            // a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // CreateBoardTarget is tested before SectionTarget, and every other target, null
            // included, stores a null scheme.
            val targetScheme = when (target) {
                is LaunchTarget.CreateBoardTarget -> "create_board"
                is LaunchTarget.SectionTarget -> {
                    intent.putExtra(EXTRA_TARGET_SECTION_ID, target.sectionId)
                    "section"
                }
                else -> null
            }
            intent.putExtra(EXTRA_TARGET, targetScheme)

            // TopicsTarget and HomeTarget both map to page 3. Section, cover stories and create
            // board targets fall through to page 0.
            val targetPageIndex = when (target) {
                is LaunchTarget.TopicsTarget -> 3
                is LaunchTarget.HomeTarget -> 3
                is LaunchTarget.NotificationsTarget -> 4
                is LaunchTarget.ContentGuideTarget -> 2
                is LaunchTarget.ActivityTarget -> 1
                else -> 0
            }
            intent.putExtra(EXTRA_TARGET_PAGE_INDEX, targetPageIndex)

            // A bundle is always attached, even when empty. For ContentGuideTarget, the group id
            // is stored even when it is null.
            val extra: Bundle = Bundle().also {
                if (target is LaunchTarget.ContentGuideTarget) {
                    it.putString("extra_content_guide_target_group_id", target.groupId)
                }
            }
            intent.putExtra("extra_target_page_extras", extra)
            return intent
        }

        /**
         * Held in the companion, so only one content trace exists for the whole process, not one
         * per activity.
         */
        private var contentTrace: Trace? = null

        @Synchronized
        fun stopTraceWith(addAttributes: (t: Trace) -> Unit) {
            contentTrace?.let {
                addAttributes(it)
                it.stop()
            }
            contentTrace = null
        }
    }
}
