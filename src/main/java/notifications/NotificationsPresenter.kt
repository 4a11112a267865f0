/*
 * Builds the notification rows from the user's notifications section and keeps them in step with
 * that section's fetch events. Each event updates the loading and failed flags and rebuilds every
 * row, so the list shows the section's items followed by at most one status row. Entering the page
 * redraws the rows and asks for a fresh fetch, and leaving it hands the newest item date to the
 * adapter. Only destroy ends the event subscription.
 */
package notifications

import android.os.Bundle
import android.view.View
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.gui.PageContent
import flipboard.gui.section.SectionNavigator
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import util.observeOnMain

/**
 * The notifications page: the user's notifications, newest first, with a loading row while they
 * are fetched and an error row when the fetch fails. Leaving the page marks them as read.
 */
class NotificationsPresenter(private val activity: FlipboardActivity) : PageContent {
    private val section: Section = FlipboardManager.instance.user.notificationsSection
    private val adapter = NotificationsAdapter(activity)
    private val listView = ListView(activity)
    private var loading = false
    private var failed = false
    private var eventsSubscription: Disposable? = null

    init {
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> onItemClicked(position) }
        // Events are handled on the main thread, so the flags and the adapter are only touched
        // there. FetchStarted clears an earlier failure, so the error row gives way to the loading
        // row. FetchEnded leaves failed as it is, so an Error followed by FetchEnded still shows
        // the error row.
        eventsSubscription = section.itemEventBus.events()
            .observeOnMain()
            .subscribe { event ->
                when (event) {
                    is Section.SectionItemEvent.FetchStarted -> {
                        loading = true
                        failed = false
                    }
                    is Section.SectionItemEvent.Error -> {
                        loading = false
                        failed = true
                    }
                    is Section.SectionItemEvent.FetchEnded -> loading = false
                    else -> {}
                }
                // Every event, including the kinds not matched above, rebuilds all rows from
                // section.items.
                showItems()
            }
        showItems()
    }

    override fun getView(): View = listView

    private fun showItems() {
        // The status row always goes last. For example, five notifications while a fetch runs give
        // six rows, the sixth of type 2.
        val rows = section.items.map { NotificationListItem(0, feedItem = it) }.toMutableList()
        if (loading) {
            rows.add(NotificationListItem(2))
        } else if (failed) {
            rows.add(NotificationListItem(4))
        }
        adapter.setItems(rows)
    }

    private fun onItemClicked(position: Int) {
        val row = adapter.getItem(position)
        // Header, loading and error rows carry no feed item, and reading feedItem on them throws,
        // so a tap on them is ignored.
        if (row.type != 0) {
            return
        }
        // Only the first section link is followed, and a notification with no link does nothing on
        // tap.
        val sectionLink = row.feedItem.sectionLinks?.firstOrNull() ?: return
        SectionNavigator.fromFeedLink(sectionLink).openSection(activity, "notification_list")
    }

    /** Fetches the notifications again. */
    fun refresh() {
        FeedUpdater.refreshSection(section, false, false)
    }

    /** Back at the top of the list. */
    fun reset() {
        listView.setSelection(0)
    }

    fun resume(savedState: Bundle?, navFrom: String?) {
        // Shows the section's current items at once, before any event from the new fetch arrives.
        // savedState and navFrom are not used.
        showItems()
        refresh()
    }

    /** Everything shown up to now counts as read. */
    fun pause() {
        // With no items there is no newest date, and the adapter keeps the timestamp it had.
        val newest = section.items.maxOfOrNull { it.dateCreated } ?: return
        adapter.updateNewestReadTimestamp(newest)
    }

    fun destroy() {
        eventsSubscription?.dispose()
        // Clearing the field makes a second destroy do nothing.
        eventsSubscription = null
    }

    override fun onPageEnter(savedState: Bundle?, navFrom: String?) {
        resume(savedState, navFrom)
    }

    override fun onPageExit() {
        pause()
    }
}
