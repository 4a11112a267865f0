/*
 * Builds a board-picking screen: it inflates a layout with a search field and a board list, loads
 * recommended boards together with the user's favorites, and shows them as one list with headers
 * and a final custom-board entry. Typed text is debounced by 250 ms and passed to searchBoards,
 * whose results replace the list. Clearing the text restores the default list kept in boardsShown.
 * An outside caller drives applyScrollProgress, which fades the mask, bottom line and search icon.
 * Favorites updates rebuild the list, while recommended-board events and locale changes reload it.
 */
package ads

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.ActivityUtils
import app.feed.FirstLaunchController
import experiments.FirstLaunchTest
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.lazyViewColor
import flipboard.gui.lazyViewString
import flipboard.io.FavoritesManager
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.RecommendedBoardsChanged
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import observers.EmptyObserver
import util.IntentUtil
import util.ViewUtils
import java.util.concurrent.TimeUnit
import app.text.events.textChanges

/**
 * onBoardClick may be null; a board tap then only hides the keyboard. The whole screen is wired up
 * in init, so it is live as soon as the object is constructed.
 */
class BoardCreatorView(
    private val activity: FlipboardActivity,
    private val onBoardClick: ((TopicInfo) -> Unit)?
) {
    fun getView(): View = contentView

    /**
     * Inflated with no parent, so the caller must attach the view returned by getView. Attaching
     * and detaching it drives the back-press listener and the event subscriptions below.
     */
    val contentView = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView = contentView.findViewById<View>(R.id.board_creator_mask)
    private val searchIcon = contentView.findViewById<FLChameleonImageView>(R.id.board_creator_search_icon)
    private val searchInput = contentView.findViewById<FLSearchEditText>(R.id.board_creator_input)
    private val bottomLine = contentView.findViewById<View>(R.id.board_creator_bottom_line)
    private val boardsList = contentView.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)
    private val loadingIndicator = contentView.findViewById<View>(R.id.board_creator_loading_indicator)
    private val loadFailedStub = contentView.findViewById<ViewStub>(R.id.board_creator_loading_failed_viewstub)

    /**
     * Stays null until the first load failure, when it is inflated from loadFailedStub.
     */
    private var loadErrorView: LoadingFailedViewHolder? = null

    private var searchActive = false
    /**
     * Holds the last progress passed to applyScrollProgress, so a call can tell whether it is
     * leaving the fully expanded state.
     */
    private var scrollProgress = 0f

    private var recommendedBoards: RecommendedBoards? = null // The latest loaded boards.
    private var boardsShown: List<TopicInfo> = emptyList()
    private var showingDefault: Boolean = true // If the currently shown list of boards is the default (non-search) display.

    /**
     * Thresholds on a progress from 0 to 1. The mask fades over 0 to 0.2, the search icon over 0.9
     * to 1, and the bottom line over 0.75 to 1.
     */
    private val maskThreshold = 0.2f
    private val searchIconThreshold = 0.9f
    private val bottomLineThreshold = 0.75f

    private val recommendedHeaderTitle by lazyViewString(contentView, R.string.recommended_sections_header)
    private val editorialHeaderTitle by lazyViewString(contentView, R.string.hipster_items)
    private val relatedHeaderTitle by lazyViewString(contentView, R.string.related)
    private val customBoardTitle by lazyViewString(contentView, R.string.create_custom_board)
    private val noMatchesTitle by lazyViewString(contentView, R.string.suggestion_no_matches)
    private val emptyColor by lazyViewColor(contentView, R.color.gray_matterhorn)
    private val accentColor = ViewUtils.getAttrColor(activity, R.attr.brandAccent)
    private val noResultsBoards by lazy { // To replace the default boards list if no results are found.
        listOf(
            BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.no_results), R.attr.textSecondary)
        )
    }

    /**
     * When true, search is disabled, the search icon is hidden and the recommended section is left
     * out of the list.
     */
    private val emptyStateOnly = !FlipboardManager.instance.isDomestic()

    /**
     * For example, if fitting the hint shrinks the text from 40 px to 30 px, this is 0.75.
     */
    val searchTextScale: Float // Ratio of the fitted hint text size to the original text size
    /**
     * With a scale of 0.75 this is 0.25 times the search button size.
     */
    val searchInputOffset: Float // Space freed on the search button side by the scaled text

    init {
        val emptyStateOnly = emptyStateOnly
        // Starts the first load while the view is being built, before any scroll or attach
        // callbacks are registered.
        loadRecommendations()

        boardsList.setOnBoardClick { board ->
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // For domestic users a custom-board entry opens search instead of a board. That
            // includes the "no results" entry, which is also a CustomBoardInfo. Other users have
            // search disabled, so their custom entry goes to onBoardClick.
            if (board is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isDomestic()) {
                // Focus the search field and show the soft keyboard
                searchInput.requestFocus()
                imm.showSoftInput(searchInput, 0)
            } else {
                // Hide the soft keyboard and go to the board view.
                imm.hideSoftInputFromWindow(getView().windowToken, 0)
                onBoardClick?.invoke(board)
            }
        }

        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard only when scrolling starts from rest, not on every state
                // change.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    // Hide the soft keyboard
                    IntentUtil.hideSoftKeyboard(activity)
                }
                lastState = newState
            }
        })

        // Setup the search field.
        val hintRes = if (emptyStateOnly) R.string.find_your_passion_title_intl else R.string.find_your_passion_title
        searchInput.isEnabled = !emptyStateOnly
        searchInput.setHintTextColor(ViewUtils.getAttrColor(activity, if (emptyStateOnly) R.attr.textDisabled else R.attr.textTertiary))
        searchInput.hint = activity.getString(hintRes).uppercase()
        // Upper-cases typed text to match the upper-cased hint.
        searchInput.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // switchMap disposes the previous search when new text arrives, so a slow earlier response
        // cannot overwrite newer results. Errors never reach here, because searchBoards turns them
        // into an empty result.
        ViewUtils.observeOnMain(searchInput.textChanges().debounce(
            250, TimeUnit.MILLISECONDS
        )).switchMap { searchBoards(this, it) }.subscribe(EmptyObserver())
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Swaps the icon between search and discard. searchActive then decides what a tap
                // on the icon does.
                if (s == null || s.length == 0) {
                    searchActive = false
                    searchIcon.setImageResource(R.drawable.ic_search_small_light)
                    searchIcon.setDefaultColor(emptyColor)
                } else {
                    searchActive = true
                    searchIcon.setImageResource(R.drawable.discard_search_small_accent)
                    searchIcon.setDefaultColor(accentColor)
                }
            }
        })

        // Measure the space we have for text.
        val res = activity.resources
        val searchButtonSize = res.getDimensionPixelSize(R.dimen.auth_dialog_service_icon_tab_touch_target_min_height)
        // Width left for the text is the screen width minus the search button. It also loses a
        // content margin when the icon is shown.
        var measuredTextWidth = IntentUtil.getScreenWidth() - searchButtonSize
        if (emptyStateOnly) {
            searchIcon.visibility = View.GONE
        } else {
            measuredTextWidth -= res.getDimensionPixelSize(R.dimen.board_creator_content_margin)
            searchIcon.setOnClickListener {
                if (searchActive) {
                    // Clear the search
                    searchInput.setText(null)
                } else {
                    // Focus the search field and show the soft keyboard
                    searchInput.requestFocus()
                    IntentUtil.showSoftKeyboard(activity, searchInput, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
        // Find the best text size
        val originalTextSize = searchInput.textSize
        val minSize = res.getDimensionPixelSize(R.dimen.section_header_small_font_size)
        // May change searchInput's text size. The ratio is read back afterwards from textSize
        // rather than from a return value.
        FLTextUtil.scaleTextToFit(
            searchInput,
            searchInput.hint.toString(), measuredTextWidth, minSize, IntentUtil.displayMetrics.density
        )
        searchTextScale = searchInput.textSize / originalTextSize
        searchInputOffset = (1 - searchTextScale) * searchButtonSize

        // Initialize search bar
        applyScrollProgress(0f)

        // Only FavoriteEvent rebuilds the list, and it passes only userFavorites. Unlike
        // applyRecommendations, it does not also add user.sections to the followed names.
        ViewUtils.observeOnMain(ActivityUtils.bindTo(
            FavoritesManager.updates.events(), contentView
        )).doOnNext { favoritesUpdate ->
            when (favoritesUpdate) {
                is FavoritesManager.UserFavoritesCacheEvent.FavoriteEvent -> {
                    buildBoardList(favoritesUpdate.favoritesAndOptOuts.userFavorites)
                }
                else -> Unit
            }
        }
            .subscribe(EmptyObserver())

        // Clears an active search on back press; returns true when the press was handled.
        val backPressedListener = FlipboardActivity.OnBackPressedListener {
            // showingDefault is false while search results or the no-results entry are shown.
            // Clearing the text goes back through the debounced search with an empty query, which
            // restores boardsShown.
            if (!showingDefault) {
                searchInput.setText(null)
                true
            } else {
                false
            }
        }

        // The back listener is added on attach and removed on detach. Each attach also creates new
        // subscriptions bound to the view.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
                activity.removeOnBackPressedListener(backPressedListener)
            }

            override fun onViewAttachedToWindow(v: View) {
                activity.addOnBackPressedListener(backPressedListener)
                // A RecommendedBoardsChanged event or a locale change each trigger a full reload,
                // including the loading indicator.
                ViewUtils.observeOnMain(ActivityUtils.bindTo(
                    User2.eventBus.events()
                        .filter { it is RecommendedBoardsChanged }
                        .map { it as RecommendedBoardsChanged },
                    getView()
                )).doOnNext { retryLoad(this@BoardCreatorView) }
                    .subscribe()
                ViewUtils.observeOnMain(ActivityUtils.bindTo(
                    FlipboardManager.instance.localeChanges.events(), getView()
                )).doOnNext { retryLoad(this@BoardCreatorView) }
                    .subscribe()
            }
        })
    }

    /**
     * Also used by the retry action of the error view.
     */
    private fun retryLoad(self: BoardCreatorView) = self.loadRecommendations()

    private fun applyRecommendations(self: BoardCreatorView, favorites: List<Section>, boards: RecommendedBoards) {
        // Must be stored before buildBoardList, which reads recommendedBoards. Favorites and the
        // user's sections together decide which titles count as already followed.
        self.recommendedBoards = boards
        val sectionList = FlipboardManager.instance.user.sections
        self.buildBoardList(favorites + sectionList)
    }

    fun logEnterEvent() {
        FirstLaunchController.createCategoryEvent(UsageEvent.EventAction.enter).submit()
    }

    private fun hideLoading(self: BoardCreatorView) {
        self.loadingIndicator.visibility = View.GONE
        self.loadErrorView?.hide()
    }

    /**
     * The ViewStub is inflated only on the first failure, since a stub can be inflated once. Later
     * failures rebind the saved holder.
     */
    private fun showLoadError(self: BoardCreatorView, e1: Throwable?) {
        self.loadingIndicator.visibility = View.GONE
        var errorView = self.loadErrorView
        if (errorView == null) {
            errorView = LoadingFailedViewHolder(self.loadFailedStub.inflate()) { retryLoad(self) }
            self.loadErrorView = errorView
        }
        errorView.bind()
    }

    /**
     * Set the scroll progress for this view
     */
    fun applyScrollProgress(progress: Float) {
        // Update the solid background mask
        if (progress <= maskThreshold) {
            // Example: progress 0 gives alpha 1, 0.1 gives 0.5, and anything above 0.2 hides the
            // mask.
            maskView.alpha = (maskThreshold - progress) / maskThreshold
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        // Set up search
        if (progress >= 1 - 1e-3f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            // Hides the keyboard only on the step from fully expanded (at least 0.999) to below
            // it.
            if (scrollProgress >= 1 - 1e-3f) {
                // Hide the keyboard
                IntentUtil.hideSoftKeyboard(activity)
            }
        }

        // Saved after the check above, so that check compares against the previous call's value.
        scrollProgress = progress

        // Reveal other controls
        if (progress >= bottomLineThreshold) {
            // Example: progress 0.875 gives alpha (0.875 − 0.75) / 0.25 = 0.5.
            bottomLine.alpha = (progress - bottomLineThreshold) / (1f - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // An icon set to GONE for emptyStateOnly is never made visible here.
        if (searchIcon.visibility != View.GONE) {
            if (progress >= searchIconThreshold) {
                // Example: progress 0.95 gives p = 0.05 / 0.1 = 0.5. That value drives both the
                // alpha and the interpolation of translationX between the icon's measured width
                // and 0.
                val p = (progress - searchIconThreshold) / (1f - searchIconThreshold)
                searchIcon.translationX = ViewUtils.interpolate(p, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = p
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    private fun loadRecommendations() {
        loadingIndicator.visibility = View.VISIBLE
        loadErrorView?.hide()

        // Filled by the inner doOnNext before map passes the response on, so applyRecommendations
        // sees the favorites from the same emission.
        var userFavoritesList: List<Section> = emptyList()
        // The request is subscribed on the IO scheduler and observed on main. The list is rebuilt
        // each time getFavorites emits for a response, and the spinner is hidden only on
        // completion.
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.client.getRecommendedBoards(FirstLaunchTest.clientTestGroup))
            .flatMap { bodyResponse ->
                FavoritesManager.getFavorites()
                    .doOnNext { userFavoritesList = it.userFavorites }
                    .map { bodyResponse }
            })
            .doOnNext { applyRecommendations(this, userFavoritesList, it) }
            .doOnComplete { hideLoading(this) }
            .doOnError { showLoadError(this, it) }
            .subscribe(EmptyObserver())
    }

    fun applySearchResults(boards: List<TopicInfo>) {
        // Reference comparison: true only when given boardsShown itself, from buildBoardList or an
        // empty query. Search results are new lists, so they set it to false even when empty.
        showingDefault = boards === boardsShown
        // An empty search result shows the single no-results entry instead of an empty list.
        boardsList.setBoards(if (boards.isEmpty()) noResultsBoards else boards)
        boardsList.scrollToPosition(0)
    }

    /**
     * Sections without a title are dropped from the followed names, so they filter nothing.
     */
    private fun buildBoardList(followedSections: List<Section>) {
        // Build the list of displayed boards.
        val followedNames = followedSections.mapNotNull { it.title }

        // Recommended boards come first, except for international users.
        val rawBoardList = mutableListOf<TopicInfo>()
        // The recommended header is added only when at least one unfollowed recommended board
        // remains.
        if (!emptyStateOnly) {
            recommendedBoards?.recommendedResults?.let {
                val boards = it.filterNot { followedNames.contains(it.title) }
                if (boards.isNotEmpty()) {
                    rawBoardList += BoardsRecyclerView.HeaderInfo(recommendedHeaderTitle)
                    rawBoardList.addAll(boards)
                }
            }
        }

        // Show editorial picks next.
        recommendedBoards?.editorialResults?.let {
            val boards = it.filterNot { followedNames.contains(it.title) }
            if (boards.isNotEmpty()) {
                // The editorial header appears only when recommended boards are above it.
                // Otherwise editorial picks start the list with no header.
                if (rawBoardList.isNotEmpty()) {
                    // Add a header if there was content above
                    rawBoardList += BoardsRecyclerView.HeaderInfo(editorialHeaderTitle)
                }
                rawBoardList.addAll(boards)
            }
        }

        // Add the "Create custom board" entry.
        rawBoardList += BoardsRecyclerView.CustomBoardInfo((if (FlipboardManager.instance.isDomestic()) customBoardTitle else noMatchesTitle))
        boardsShown = rawBoardList
        // Clearing the text resets the icon through the watcher. It also sends an empty query
        // through the debounce, which applies boardsShown again.
        searchInput.setText(null)
        applySearchResults(boardsShown)
    }

    companion object {
        /**
         * Lives in the companion object and takes the view as self. The returned source applies
         * its result to the view as a side effect and completes empty on a blank query or an
         * error. A blank query restores the default list at once.
         */
        private fun searchBoards(self: BoardCreatorView, s: CharSequence): io.reactivex.rxjava3.core.ObservableSource<MutableList<TopicInfo>> {
            val query = s.toString().trim()
            return if (query.isNotEmpty()) {
                FlipboardManager.instance.flapClient.sectionSearchSeeMore(query, "vertical")
                    .flatMap { searchResultCategories ->
                        ViewUtils.observeOnMain(FavoritesManager.getFavorites().map { (userFavoritesList, _) ->
                            val boards = mutableListOf<TopicInfo>()
                            val followedNames = (userFavoritesList + FlipboardManager.instance.user.sections).mapNotNull { it.title }
                            // Only the first result category is used. With no category or no
                            // items, an empty list is applied, which shows the no-results entry.
                            val category = searchResultCategories.firstOrNull()
                            category?.searchResultItems?.let { resultItems ->
                                var isFirstBoard = false // True once the related-topics header has been added.

                                val items = resultItems
                                    .filterNot { boardName -> followedNames.contains(boardName.title) } // Remove already followed boards
                                    .filter { boardName -> boardName.feedType == SearchResultItem.FEED_TYPE_TOPIC } // Filter out non-topic results
                                for (item in items) {
                                    val title = item.title
                                    // The related header goes before the first titled item that
                                    // does not start with the query, ignoring case. Example with
                                    // query "ART": ARTS and ARTISTS come first, then PAINTING gets
                                    // the header. Every item from PAINTING on is flagged true,
                                    // even later prefix matches.
                                    if (!isFirstBoard && title != null && !title.startsWith(query, true)) {
                                        isFirstBoard = true
                                        boards += BoardsRecyclerView.HeaderInfo(self.relatedHeaderTitle, true)
                                    }

                                    boards += BoardsRecyclerView.SearchResultTopicInfo(isFirstBoard).apply {
                                        feedType = Section.TYPE_TOPIC
                                        // A remoteid that is not a String throws inside map. That
                                        // ends this search through onErrorResumeNext.
                                        remoteid = item.remoteid as String
                                        this.title = item.title
                                        customizationType = item.customizationType
                                    }
                                }
                            }
                            boards
                        })
                            .doOnNext { searchBoards -> self.applySearchResults(searchBoards) }
                    }
                    .onErrorResumeNext { _: Throwable -> io.reactivex.rxjava3.core.Observable.empty() }
            } else {
                self.applySearchResults(self.boardsShown)
                io.reactivex.rxjava3.core.Observable.empty()
            }
        }
    }
}
