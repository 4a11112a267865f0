/*
 * Shows the view history as a page: a search header sits above an empty-state container that wraps
 * a RecyclerView, and the list is fed by paged queries on the view history database. handleSearch
 * builds a LiveData of PagedList from either a text search or all entries, and observes it with
 * this page as the observer. onChanged hands each list to the adapter and refreshes the empty
 * state once the adapter has committed it. onCreate has to run before onDestroy, because
 * onCreate's handleSearch(null) sets the lateinit liveHistory that onDestroy reads. When scrolling
 * settles, item views are logged to the section tracker and checked against the previously visible
 * set kept in items.
 */
package app.viewhistory

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import ads.ScrollToTopPresenter
import app.R
import app.experiments.ExperimentFlags
import app.feed.SectionItemActions
import app.feed.ActivityUtils
import app.feed.SectionStateProvider
import util.AppStateHelper
import util.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.EmptyStateContainer
import flipboard.gui.section.SectionViewTracker
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class ViewHistoryPage(
    activity: FlipboardActivity,
    section: Section,
    model: SectionStateProvider,
    navFrom: String
) : ScrollToTopPresenter(section, model, navFrom), Observer<PagedList<ViewHistoryEntity>> {
  private val database: ViewHistoryDatabase
  private val searchHeader: SearchActionBar
  private val emptyStateContainer: EmptyStateContainer
  private val pageWrapper: ActivePageRecyclerViewWrapper
  private val layout: LinearLayout
  /**
   * Passed to every paged list as its boundary callback; its item is compared with the visible
   * rows in onScrollSettled to detect the end of the feed.
   */
  private val boundaryCallback: ItemAtEndHolder
  /**
   * Shared by every LiveData that handleSearch builds: pages of 10 rows, loading ahead when within
   * 50 rows of the loaded edge.
   */
  private val pagedListConfig: PagedList.Config
  private val actionHandler: SectionItemActions
  private val itemDecoration: DividerItemDecoration
  private val activity: LifecycleOwner
  private val usageTracker: SectionViewTracker
  override val layoutManager: LinearLayoutManager
  private val adapter: ViewHistoryAdapter
  override val recyclerView: RecyclerView
  /**
   * Holds the rows visible at the previous scroll settle, so each settle counts only rows that
   * were not visible last time.
   */
  private val items = ArrayList<ViewHistoryEntity>()
  /**
   * Replaced on every search; it must be initialized before onDestroy, which reads it without
   * checking.
   */
  private lateinit var liveHistory: LiveData<PagedList<ViewHistoryEntity>>

  init {
    database = ViewHistoryDatabase.instance
    searchHeader = SearchActionBar(activity)
    searchHeader.titleView.text = section.title
    searchHeader.onClickBack = { activity.finish() }
    searchHeader.clearButton.setOnClickListener { button ->
      onClearClicked(button)
    }
    // When the flag is off, the text-change callback is never set, so the only query is the
    // unfiltered one started in onCreate.
    if (ExperimentFlags.isViewHistorySearchEnabled()) {
      searchHeader.searchButton.visibility = View.VISIBLE
      searchHeader.searchTextChangedCallback = { searchText: String? ->
        handleSearch(searchText)
      }
    } else {
      searchHeader.searchButton.visibility = View.GONE
    }
    searchHeader.searchModeToggled = { isActive: Boolean ->
      searchModeToggled(isActive)
    }
    this.emptyStateContainer = EmptyStateContainer(activity)
    pageWrapper = emptyStateContainer.activePageRecyclerViewWrapper
    layout = LinearLayout(activity)
    layout.setBackgroundColor(ViewUtils.getColor(activity, R.color.feed_item_list_background_color))
    layout.orientation = LinearLayout.VERTICAL
    layout.addView(searchHeader, MATCH_PARENT, WRAP_CONTENT)
    layout.addView(emptyStateContainer, MATCH_PARENT, MATCH_PARENT)
    boundaryCallback = ItemAtEndHolder()
    pagedListConfig = PagedList.Config.Builder()
        .setPrefetchDistance(50)
        .setPageSize(10)
        .build()
    // Kept as the LifecycleOwner that scopes each liveData.observe call in handleSearch.
    this.activity = activity
    // contentView returns layout, so layout must already be assigned above this line.
    actionHandler = SectionItemActions(activity, null, section, null, model, null, contentView, null, "layout", null)
    val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
    divider.setDrawable(ViewUtils.getDrawable(activity, R.drawable.feed_item_divider))
    itemDecoration = divider
    layoutManager = LinearLayoutManager(activity)
    usageTracker = SectionViewTracker(true)
    adapter = ViewHistoryAdapter(actionHandler, layoutManager, section)
    recyclerView = pageWrapper.recyclerView.apply {
      layoutManager = this@ViewHistoryPage.layoutManager
      adapter = this@ViewHistoryPage.adapter
      addItemDecoration(itemDecoration)
    }
    // Pull-to-refresh is disabled, but the spinner is still shown programmatically in onCreate and
    // cleared by onChanged.
    pageWrapper.swipeRefreshLayout.isEnabled = false
  }

  private fun onClearClicked(button: View) {
    ViewHistoryHelper.showClearDialog(button.context, adapter, database)
  }

  private fun handleSearch(searchText: String?) {
    // Detaches from the previous query's LiveData so its lists stop reaching onChanged; the
    // initialized check covers the first call from onCreate.
    if (this::liveHistory.isInitialized && liveHistory.hasObservers()) {
      liveHistory.removeObserver(this)
    }

    // Null, empty and whitespace-only text all fall through to the unfiltered list; for example "
    // " shows all history with the normal empty message.
    val historyPageSource = if (!searchText.isNullOrBlank()) {
      emptyStateContainer.setEmptyMessage(R.string.view_history_search_empty)
      actionHandler.updateUsageFilter(UsageEvent.Filter.search_history)
      database.dao().search(searchText)
    } else {
      emptyStateContainer.setEmptyMessage(R.string.view_history_empty)
      actionHandler.updateUsageFilter(null)
      database.dao().all()
    }

    // A new LiveData is built for every query; only the latest one stays observed.
    val liveData = LivePagedListBuilder(historyPageSource, pagedListConfig)
        .setBoundaryCallback(boundaryCallback)
        .build()
    this.liveHistory = liveData
    liveData.observe(activity, this)
  }

  private fun updateEmptyState() {
    // Shows the empty message whenever the adapter holds no rows, including after a search with no
    // matches.
    emptyStateContainer.setEmpty(adapter.itemCount <= 0)
  }

  private fun onAppBackgrounded(message: AppStateHelper.Message) {
    // An article was opened and the app was then backgrounded from there
    val tracker = model.sectionViews[section]
    // Section exit is logged only if the tracker for this section is paused, meaning the page was
    // already left for an article before backgrounding.
    if (tracker?.isPaused == true) {
      model.sectionViews[section]?.logSectionExit(section, navFrom)
    }
  }

  private fun isBackgrounded(message: AppStateHelper.Message): Boolean {
    return message is AppStateHelper.Message.BACKGROUNDED
  }

  private fun searchModeToggled(isSearchActive: Boolean) {
    // Only switching search on sets the filter; switching it off leaves the filter in place.
    if (isSearchActive) {
      createSectionState().setFilter(UsageEvent.Filter.search_history)
    }
  }

  override fun onScrollSettled() {
    // Example: if the last settle showed {A, B} and this one shows {B, C, D}, all three are
    // logged, numNewItemViews becomes 2, and items becomes {B, C, D}.
    var numNewItemViews = 0
    adapter.getVisibleItems()?.filterNotNull()?.let { visibleItems: Iterable<ViewHistoryEntity> ->
      visibleItems.forEach { item ->
        model.sectionViews[section]?.logItemView(section, item.validItem.legacyItem, navFrom)
        if (!items.contains(item)) {
          numNewItemViews++
        }
      }
      model.sectionViews[section]?.addCounter(numNewItemViews)
      items.clear()
      items.addAll(visibleItems)

      // Track when we reach the end
      if (visibleItems.contains(boundaryCallback.item)) {
        model.sectionViews[section]?.setReachedEndOfFeed(true)
      }
    }
  }

  override val contentView: View
    get() = layout

  override fun onChanged(pagedList: PagedList<ViewHistoryEntity>) {
    // The callback runs after the adapter commits the list, so itemCount already reflects the new
    // rows when the empty state is updated.
    adapter.submitList(pagedList) {
      updateEmptyState()
    }
    // Clears the spinner turned on in onCreate once the first list arrives.
    pageWrapper.swipeRefreshLayout.isRefreshing = false
  }

  fun isSearchActive(): Boolean {
    return searchHeader.isSearchActive()
  }

  /**
   * Returns an empty list when the adapter reports no visible rows.
   */
  override val feedItems: List<FeedItem>
    get() = adapter.getVisibleItems()?.filterNotNull()?.map { item: ViewHistoryEntity ->
      item.validItem.legacyItem
    } ?: emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    pageWrapper.initialize()
    // Starts the unfiltered query and sets liveHistory, which the search handler and onDestroy
    // rely on.
    handleSearch(null)
    pageWrapper.swipeRefreshLayout.isRefreshing = true

    // The background-event subscription is tied to recyclerView and also kept in the page's
    // disposables.
    getDisposables().add(
        ActivityUtils.bindToView(
            AppStateHelper.events
                .filter { message -> isBackgrounded(message) }
                .doOnNext { message -> onAppBackgrounded(message) },
            recyclerView
        ).subscribe()
    )
  }

  override fun onDestroy() {
    super.onDestroy()
    liveHistory.removeObserver(this)
  }


  override fun createSectionState(): SectionViewTracker {
    // Always the same tracker instance created in init, so any filter set on it persists across
    // calls.
    return usageTracker
  }
}
