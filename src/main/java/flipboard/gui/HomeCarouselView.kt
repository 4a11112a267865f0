/*
 * Shows the home screen as a pager of the user's favorite sections, with a last page used to
 * create boards, under a header whose edit button fades out as a page expands. The constructor
 * restores recent saved state, wires HomeCarouselAdapter and the pager listeners, then posts
 * loadInitialSection, which calls loadSections to fetch favorites and pick the starting page.
 * createBoard adds a new board to favorites and stores it in newlyAddedSection. When a
 * FavoriteEvent arrives, sections reload and applyPendingSection scrolls to the new board and,
 * while scrolling is locked, leads into the add-another-magazine prompt. The host activity
 * forwards state saving, activity results, back presses and runPendingAction.
 */
package flipboard.gui

import ads.FavoritesReorderSheet
import ads.HomeCarouselAdapter
import ads.TopicCustomizeSheet
import ads.openMagazine
import ads.sendMagazineEditEvent
import ads.showCreateOptions
import ads.showFavoritesFullAlert
import ads.submitMagazineEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.feed.ActivityUtils
import app.feed.FirstLaunchController
import app.feed.OnboardingState
import app.usage.UsageEvents
import dialogs.AlertDialogBuilder
import dialogs.ProgressDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.FeedItemActions
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.AppConfig
import flipboard.service.BoardSession
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.AccountSignInManager
import io.reactivex.rxjava3.core.Observable
import observers.EmptyObserver
import res.R
import util.AppStateHelper
import util.getAttrColor
import util.normalizeRange
import util.observeOnMain
import util.subscribeOnIo

class HomeCarouselView(
        private val activity: FlipboardActivity,
        model: HomeCarouselActivity.CarouselViewModel,
        savedInstanceState: Bundle?) : PagePresenter {

    /**
     * Records a board just added from the carousel so the next favorites reload can scroll to it;
     * canPersonalize decides whether the topic customization sheet opens before the add-another
     * prompt.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    private val viewPager: HomeCarouselViewPager = contentView.findViewById(R.id.home_carousel_viewpager)
    private val headerWrapper: View = contentView.findViewById(R.id.home_carousel_header_wrapper)
    private val titleSlider: SlidingTitleLayout = contentView.findViewById(R.id.home_carousel_title_slider)
    private val editHomeButton: View = contentView.findViewById(R.id.home_carousel_header_edit_home)
    val adapter: HomeCarouselAdapter

    /**
     * Work to retry after login succeeds. createBoard sets it for anonymous users, and
     * runPendingAction runs it once and clears it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * When true, the pager cannot be swiped and back presses are not handled. It also turns on the
     * guided first-run flow in loadSections, showAddAnotherMagazine and createBoard.
     */
    private var scrollLocked = false
    /**
     * Makes the first-run scroll in loadSections happen only once per view, even though sections
     * reload on every favorites event.
     */
    private var initialSectionRestored = false

    // state for a section that was brand new to the home screen
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * Stays false until the first favorites load has reached the adapter. Until then, page changes
     * are not written to the model, so early page settling cannot overwrite the requested target.
     */
    private var sectionsLoaded = false
    /**
     * Guards onPageEnter and onPageExit so that repeated enter calls log the analytics event and
     * change adapter visibility only once.
     */
    private var isEntered = false

    init {
        var savedSectionRemoteId: String? = null
        var savedPresenterState: Pair<Int, Bundle>? = null

        // only restore the saved section if the saved state is recent enough
        if (savedInstanceState != null) {
            // A missing timestamp reads as 0, so the age becomes the full elapsedRealtime value.
            val sectionRestoreElapsedRealtime = savedInstanceState.getLong("saved_section_id_timestamp")
            val currentElapsedRealtime = SystemClock.elapsedRealtime()
            val restoreForSectionRestoreTimeStamp = currentElapsedRealtime - sectionRestoreElapsedRealtime
            val maxSectionRementionTimeAgo = AppConfig.getSettings().maxStateRestoreAgeSeconds
            // The age is in milliseconds and the setting is in seconds. For example, saved at
            // 100,000 ms and restored at 160,000 ms gives an age of 60,000, which a 300-second
            // limit (300,000 ms) accepts.
            if (restoreForSectionRestoreTimeStamp < maxSectionRementionTimeAgo * 1000) {
                savedSectionRemoteId = savedInstanceState.getString("saved_section_id")

                val presenterState = savedInstanceState.getBundle("section_presenter")
                if (presenterState != null) {
                    // The page index is saved only next to a presenter bundle, so both are
                    // restored as one pair or not at all.
                    val savedPresenterPage = savedInstanceState.getInt("section_presenter_page")
                    savedPresenterState = Pair(savedPresenterPage, presenterState)
                }
            }
        }

        // tracks which of header and pager is currently drawn on top
        var headerInFront = true
        // The last lambda swaps the z-order of the header and the pager when a page expands or
        // collapses. It calls bringToFront only when the state actually flips, which headerInFront
        // tracks.
        adapter = HomeCarouselAdapter(activity, model, viewPager, titleSlider,
                ::onScrollPositionChanged,
                { createBoard(it) },
                { viewIsExpanded ->
                    if (!viewIsExpanded && !headerInFront) {
                        headerWrapper.bringToFront()
                        headerInFront = true
                    } else if (viewIsExpanded && headerInFront) {
                        viewPager.bringToFront()
                        headerInFront = false
                    }
                })

        // This must be set before the adapter is attached to the pager, so the saved presenter
        // state is present when pages are first built.
        adapter.pendingState = savedPresenterState
        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_page_margin)
        viewPager.setPageMarginDrawable(ColorDrawable(activity.getAttrColor(R.attr.pageMarginColor)))

        editHomeButton.setOnClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, "edit_home")
            event.submit()
            FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
        }

        // Posted rather than called directly, so the first load runs on the main thread after
        // construction has finished and every listener below is attached.
        contentView.post {
            loadInitialSection(model, savedSectionRemoteId)
        }

        FeedItemActions.observeItemActionEvents(activity, contentView)

        // Any favorite change reloads the sections and then consumes newlyAddedSection, if one is
        // waiting. This is how a board created here gets scrolled into view.
        ActivityUtils.bindToActivity(FavoritesManager.updates.events(), activity).subscribe { event ->
            if (event is FavoritesManager.UserFavoritesCacheEvent.FavoriteEvent) {
                loadSections {
                    applyPendingSection()
                }
            }
        }

        // Onboarding state 2 starts the view scroll-locked, which enables the guided flow handled
        // in loadSections and showAddAnotherMagazine.
        if (OnboardingState.onboardingState == 2) {
            setScrollLocked(true)
        }
        // refresh favorites at most every 15 minutes
        val now = SystemClock.elapsedRealtime()
        // lastRefreshElapsed lives in the companion object, so this 15-minute throttle is shared
        // by every instance in the process, and it applies only to logged-in users.
        if (now - lastRefreshElapsed > 15 * 60 * 1000 && FlipboardManager.instance.user.isLoggedIn) {
            FavoritesManager.fetchFavoritesIfLoggedIn()
            lastRefreshElapsed = now
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var lastPage = 0

            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            // The previous page stops loading and the new page loads only while the activity is
            // running. The page is then recorded in the model, as "create_board" for the last
            // index or as "section" with a category (null for page 0), so loadInitialSection can
            // return to it.
            override fun onPageSelected(page: Int) {
                if (lastPage != page) {
                    adapter.getSectionPresenter(lastPage)?.setLoading(false, false)
                    val newPageFragment = adapter.getSectionPresenter(page)
                    newPageFragment?.setLoading(activity.isRunning(), false)
                    this.lastPage = page
                    if (page == 0) {
                        if (OnboardingState.onboardingState == 1) {
                            OnboardingState.setOnboardingState(3)
                        }
                    } else if (page == adapter.lastIndex) {
                        adapter.currentPageView?.logEnterEvent()
                    }

                    // track which tab is selected so that it can be recalled if the sections change
                    if (sectionsLoaded) {
                        if (page == adapter.lastIndex) {
                            model.targetSectionId = "create_board"
                            model.targetCategory = null
                        } else {
                            model.targetSectionId = "section"
                            model.targetCategory = if (page == 0) null else adapter.getSectionAt(page)?.remoteId
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(i: Int) {

            }

        })

        ActivityUtils
                .bindToActivity(AppStateHelper.events
                        .filter { it.activity === activity }
                        .doOnNext {
                            // On each foreground the adapter is asked to refresh its pages. The
                            // current presenter gets onReturnFromBackground only if a BACKGROUNDED
                            // message for this activity came earlier.
                            when (it) {
                                is AppStateHelper.Message.FOREGROUNDED -> {
                                    adapter.refreshPagesWhenFavoritesAreReady()
                                    if (backgrounded) {
                                        adapter.getSectionPresenter(adapter.currentPageIndex)?.onReturnFromBackground()
                                        backgrounded = false
                                    }
                                }
                                is AppStateHelper.Message.BACKGROUNDED -> backgrounded = true
                            }
                        }, activity)
                .subscribe()
    }

    override fun getView(): View = contentView

    /**
     * Set by BACKGROUNDED messages and cleared on the next FOREGROUNDED message. It keeps the
     * return-from-background call to one per background trip.
     */
    private var backgrounded = false

    /**
     * Chooses the id that loadSections should land on. "section" uses the model category, and
     * "create_board" jumps to the last page and passes null, so loadSections keeps that page.
     * Anything else uses the saved id, or the cover stories section when nothing was saved.
     */
    private fun loadInitialSection(
            model: HomeCarouselActivity.CarouselViewModel,
            savedState: String?) {
        val currentSection = model.targetSectionId

        val startSectionId: String?

        when (currentSection) {
            "section" -> {
                startSectionId = model.targetCategory
            }
            "create_board" -> {
                viewPager.setCurrentItem(adapter.lastIndex, false)
                startSectionId = null
            }
            else -> {
                startSectionId = savedState ?: "auth/flipboard/coverstories"
            }
        }

        // a more correct initial page will be selected once sections are restored
        loadSections(startSectionId)
    }

    /**
     * Anonymous users get an account prompt whose primary action stores a retry and starts login.
     * CustomBoardInfo goes to the create-options flow. Any other topic is turned into a Section,
     * created on the server for topics or built locally otherwise, and then added to favorites
     * behind a progress dialog.
     */
    private fun createBoard(topic: TopicInfo) {
        if (AccountHelper.isAnonymousUser()) {
            UsageEvents.submitHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = ActionDialog.create(activity, R.string.create_board_account_required_title,
                    R.string.create_board_account_required_message)
            dialog.setPrimaryAction(R.string.create_account_button) {
                UsageEvents.submitHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingAction = { createBoard(topic) }
                AccountLoginActivity.startLoginForResultFrom(activity, "boards",
                        requestCode = 1337) { result ->
                    if (!result.isSuccessful()) {
                        // Clears the retry on a failed login, so a later runPendingAction does
                        // nothing.
                        pendingAction = null
                    }
                }
            }
            dialog.setSecondaryAction(R.string.not_now_button)
            dialog.show()
        } else {
            if (topic is BoardsRecyclerView.CustomBoardInfo) {
                showCreateOptions(activity, true, "home_carousel",
                        topic.remoteid)
            } else {
                // topic
                val creatingDialog = ProgressDialog()
                creatingDialog.setMessage(R.string.creating_board_message)
                creatingDialog.show(activity, "creating_board")

                // For topics, the board is created remotely and the first result becomes the
                // Section, with success or failure logged as a magazine event. For other topics,
                // the existing remote id is wrapped directly.
                val creationStream = if (topic.isTopic()) {
                    FlipboardManager.instance.flapClient.client
                            .createBoard(topic.title, topic.remoteid,
                                    listOf(topic.remoteid))
                            .map { response -> Section(response.results.first()) }
                            .doOnNext { section ->
                                User2.eventBus.post(BoardSession(FlipboardManager.instance.user,
                                        section.remoteId))
                                submitMagazineEvent("topical_board",
                                        1, "home_carousel", section.tocSection)
                            }
                            .doOnError {
                                submitMagazineEvent("topical_board", 0,
                                        "home_carousel")
                            }
                } else {
                    Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null,
                            false))
                }

                val favoriteStream = creationStream
                        .subscribeOnIo()
                        .flatMap { section ->
                            FirstLaunchController.createCategoryEvent(UsageEvent.EventAction.exit)
                                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                    .set(UsageEvent.CommonEventData.success, 1)
                                    .submit()
                            FavoritesManager.addFavorite2(section, from = "board_creation")
                                    .doOnNext {
                                        if (scrollLocked) {
                                            AccountSignInManager.trackActivation("firstlaunch")
                                        }
                                        // Set only after the favorite has been added. It is read
                                        // later by applyPendingSection, and personalization
                                        // requires a topic whose customizationType is not "none".
                                        newlyAddedSection = NewlyAddedSection(section.remoteId,
                                                topic.isTopic() && topic.customizationType != "none")
                                        sendMagazineEditEvent(section,
                                                UsageEvent.EventDataType.add_to_home,
                                                null, "find_your_passion", 1)
                                    }
                                    .doOnError {
                                        sendMagazineEditEvent(section,
                                                UsageEvent.EventDataType.add_to_home,
                                                null, "find_your_passion", 0)
                                    }
                        }

                // doFinally closes the progress dialog on both success and error. A full-favorites
                // error shows its own alert, and every other error shows a generic failure dialog.
                val combinedStream = favoriteStream
                        .observeOnMain()
                        .doFinally { creatingDialog.dismiss() }
                        .doOnError { e ->
                            if (e is MaxFavoritesReachedException) {
                                showFavoritesFullAlert(activity, AppConfig.getSettings().maxFavoritesCount.toString())
                            } else {
                                val alert = AlertDialogBuilder()
                                alert.setTitle(R.string.board_creation_error_title)
                                alert.setMessage(R.string.board_creation_error_message)
                                alert.show(activity, "error_creating_board")

                                e.printStackTrace()
                            }
                        }
                // EmptyObserver only subscribes. All user-visible results come from the doOn
                // callbacks above.
                combinedStream.subscribe(EmptyObserver())
            }
        }
    }

    /**
     * The edit button fades as the page expands and is hidden once expansion reaches 0.8. Below
     * that, its alpha is 1 minus normalizeRange of the expansion over 0 to 0.8.
     */
    private fun onScrollPositionChanged(pageExpansion: Float) {
        val fadeoutRatio = 0.8f
        editHomeButton.alpha = 1F - normalizeRange(pageExpansion, 0f, fadeoutRatio)
        editHomeButton.visibility = if (pageExpansion >= fadeoutRatio) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Fetches favorites on IO, then on the main thread hands them to the adapter and restores a
     * page. It uses startSectionId when one is given; otherwise it keeps the board-creator page or
     * the section that was showing. The optional callback runs after the page is set.
     */
    private fun loadSections(startSectionId: String? = null, l: (() -> Unit)? = null) {
        val favoritesStream = FavoritesManager.getFavorites().subscribeOnIo()
        val organizedStream = favoritesStream
                .observeOnMain()
                .doOnNext { results ->
                    // if we are at the create board page currently, keep selection there
                    // otherwise, see if we can find the current page
                    val sections = results.userFavorites
                    // Both values are read before setSections, because setSections can shift
                    // indices. They record what was showing under the old list.
                    val pageIsBoardCreator = adapter.currentPageIndex == adapter.lastIndex
                    val currentSection = adapter.getSectionAt(adapter.currentPageIndex)

                    adapter.setSections(sections)
                    sectionsLoaded = true

                    if (startSectionId != null) {
                        val startIndex = adapter.indexOfSection(startSectionId)
                        if (startIndex != -2) {
                            viewPager.setCurrentItem(startIndex, false)
                        }
                    } else {
                        if (pageIsBoardCreator) {
                            viewPager.setCurrentItem(adapter.lastIndex, false)
                        } else if (currentSection != null) {
                            // Moves only when the old section is still among the new favorites. An
                            // index outside 0 until sections.size leaves the pager where
                            // setSections put it.
                            val index = adapter.indexOfSection(currentSection.remoteId, false)
                            if (index in 0 until sections.size) {
                                viewPager.setCurrentItem(index, false)
                            }
                        }
                    }

                    l?.invoke()
                }
                .doOnError { e -> e.printStackTrace() }
                .doOnComplete {
                    // First-run only: once sections are loaded while scroll-locked, the pager
                    // starts at page 0 and then scrolls to the board-creation page. The third
                    // argument is a delay, as in showAddAnotherMagazine.
                    if (scrollLocked && !initialSectionRestored) {
                        initialSectionRestored = true
                        viewPager.setCurrentItem(0, false)
                        viewPager.scrollToItem(adapter.lastIndex, 1500, 1000)
                    }
                }
        organizedStream.subscribe(EmptyObserver())
    }

    /**
     * Does nothing unless scroll is locked. It scrolls to the last page, then shows a prompt where
     * every choice unlocks scrolling. "Not now" also scrolls back to page 0.
     */
    private fun showAddAnotherMagazine(delayMs: Long = 0) {
        if (!scrollLocked) {
            return
        }

        viewPager.scrollToItem(adapter.lastIndex, 1500, delayMs) {
            val applyScrollLock = {
                setScrollLocked(false)
            }
            // prompt to add another magazine
            UsageEvents.submitHint(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)

            val dialog = ActionDialog.create(activity, R.string.add_another_magazine_title,
                    R.string.add_another_magazine_message, false)
            // Cancelling the dialog unlocks scrolling too, so the user cannot be left stuck on the
            // locked pager.
            dialog.setOnCancel(applyScrollLock)
            dialog.setPrimaryAction(R.string.add_magazine_button) {
                UsageEvents.submitHintTap(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                applyScrollLock()
            }
            dialog.setSecondaryAction(R.string.not_now_button) {
                applyScrollLock()
                viewPager.scrollToItem(0, 1500)
            }
            dialog.show()
        }
    }

    /**
     * Consumes newlyAddedSection at most once. The field is cleared before any scrolling, so a
     * later favorites reload cannot repeat this.
     */
    private fun applyPendingSection() {
        val pendingSection = newlyAddedSection ?: return
        val sectionId = pendingSection.remoteId
        val canPersonalize = pendingSection.canPersonalize
        newlyAddedSection = null

        // Jumps to the last page first, so the next scroll moves from the creation page back to
        // the new section.
        viewPager.setCurrentItem(adapter.lastIndex, false)
        viewPager.scrollToItem(adapter.indexOfSection(sectionId), 1500) {
            // Reads the section at the pager's current item once the scroll has ended, rather than
            // looking it up by id.
            val section = adapter.getSectionAt(viewPager.currentItem)
            if (canPersonalize && section != null) {
                section.profileLoaded = true
                TopicCustomizeSheet.show(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    showAddAnotherMagazine()
                }
            } else {
                // Boards that are not personalized still get their board info fetched in the
                // background before the add-another prompt.
                if (section != null && section.isBoard) {
                    FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                            .subscribeOnIo()
                            .subscribe(EmptyObserver())
                }
                showAddAnotherMagazine()
            }
        }
    }

    /**
     * Keeps the flag and the pager's swipe setting in step. Callers should use this instead of
     * assigning scrollLocked directly.
     */
    private fun setScrollLocked(scrollLocked: Boolean) {
        this.scrollLocked = scrollLocked
        viewPager.setScrollEnabled(!scrollLocked)
    }

    fun getFeedItems(): List<FeedItem> = adapter.getFeedItems()

    fun getCurrentPageId(): String? = adapter.getPageIdAt(viewPager.currentItem)

    fun getCurrentSection(): Section? = adapter.getSectionAt(viewPager.currentItem)

    /**
     * Returns true when it handled the press: first by returning the current presenter to its
     * first page, then by going back to page 0. While scroll-locked it always returns false.
     */
    fun onBackPressed(): Boolean {
        if (!scrollLocked) {
            val presenter = adapter.getSectionPresenter(adapter.currentPageIndex)
            if (presenter != null && !presenter.isAtFirstPage()) {
                presenter.scrollToFirstPage()
                return true
            }
            if (viewPager.currentItem != 0) {
                viewPager.currentItem = 0
                return true
            }
        }
        return false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1338: result of creating a magazine from the home carousel
        if (requestCode == 1338
                && resultCode == Activity.RESULT_OK && data != null) {
            // A successful result with data must carry "magazine_id". requireNotNull throws if it
            // is absent.
            val magazineId = requireNotNull(data.getStringExtra("magazine_id"))
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineIsGroup = data.getBooleanExtra("magazine_was_group", false)
            if (addToHome) {
                // Same jump-then-scroll pattern as applyPendingSection, landing on the newly
                // created magazine.
                viewPager.setCurrentItem(adapter.lastIndex, false)
                viewPager.scrollToItem(adapter.indexOfSection(magazineId), 1500)
            }
            if (magazineIsGroup) {
                // Opens the magazine only if it is already in the user's magazine list. Otherwise
                // the method returns without opening anything.
                val section = FlipboardManager.instance
                        .user
                        .magazines
                        .find { it.remoteid == magazineId }
                        ?: return
                openMagazine(section, activity, null, "magazine_create")
            }
        }
    }

    /**
     * Runs the stored retry, such as createBoard after login, once, then drops it.
     */
    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Writes the keys the constructor reads back. The timestamp uses elapsedRealtime so the
     * restore-age check compares values from the same clock. Presenter state is saved only when
     * the presenter is off its first page.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val section = getCurrentSection()
        outState.putString("saved_section_id", section?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val pageIndex = adapter.currentPageIndex
        val presenter = adapter.getSectionPresenter(pageIndex)
        if (presenter != null && !presenter.isAtFirstPage()) {
            outState.putBundle("section_presenter", presenter.saveState())
            outState.putInt("section_presenter_page", pageIndex)
        }
    }

    /**
     * Logs "home_carousel_enter" with the navigation source and makes the adapter visible, once
     * per entry.
     */
    override fun onPageEnter(savedState: Bundle?, navFrom: String?) {
        if (!isEntered) {
            isEntered = true
            val bundle = Bundle()
            bundle.putString("source", navFrom)
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", bundle)
            adapter.setVisibleToUser(true)
        }
    }

    /**
     * Reverses onPageEnter, and only when the view was entered.
     */
    override fun onPageExit() {
        if (isEntered) {
            isEntered = false
            adapter.setVisibleToUser(false)
        }
    }

    companion object {
        /**
         * Elapsed-realtime time of the last favorites fetch. It is shared by all instances and
         * starts at 0.
         */
        private var lastRefreshElapsed = 0L
    }
}
