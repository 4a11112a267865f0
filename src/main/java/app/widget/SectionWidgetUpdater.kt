/*
 * Keeps home-screen widgets for one section in step with that section's feed. When the widget
 * experiment flag is on, the constructor subscribes to the section's item events and item stream
 * and starts a refresh. Fetch events then drive loading, refresh and update broadcasts, and
 * refreshItems rebuilds the list of items the widgets can display. Broadcasts reach only medium
 * and small widget instances whose stored section id equals this section's remote id. dispose
 * drops the subscriptions.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import app.experiments.ExperimentFlags
import flipboard.model.FeedItem
import flipboard.service.FeedItemResolver
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetProvider
import flipboard.widget.FlipboardWidgetSmall
import reactive.ObserverAdapter
import util.observeOnMain
import io.reactivex.rxjava3.disposables.Disposable

class SectionWidgetUpdater(private val context: Context, section: Section) {
    var section: Section = section
        private set
    private val logger: Logger = FlipboardWidgetManager.instance.log
    var items: List<FeedItem> = emptyList()
        private set
    /**
     * Set after the loading broadcast for a fetch and cleared when that fetch ends, so loading is
     * sent only once per fetch.
     */
    private var hasNewItem: Boolean = false
    private val widgetDisposables: MutableList<Disposable> = mutableListOf()

    init {
        if (ExperimentFlags.isWidgetEnabled()) {
            val disposable = section.itemEventBus.events()
                .doOnNext { onSectionEvent(it) }
                .subscribeWith(ObserverAdapter())
            widgetDisposables.add(disposable)
            // The event subscription is already in place when this refresh starts, so the events
            // it produces can reach onSectionEvent.
            FeedUpdater.refreshSection(section, true, false)
            val itemsDisposable = section.itemsObservable
                .observeOnMain()
                .doOnNext { onItemsLoaded(it) }
                .subscribeWith(ObserverAdapter())
            widgetDisposables.add(itemsDisposable)
        }
    }

    private fun onSectionEvent(e: Section.SectionItemEvent) {
        when {
            // Only the first new item of a fresh fetch triggers the loading broadcast; load-more
            // items never do.
            e is Section.SectionItemEvent.NewItem && !e.isLoadMore && !hasNewItem -> {
                sendWidgetBroadcast(FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING.keyValue)
                hasNewItem = true
            }
            ((e is Section.SectionItemEvent.FetchEnded || e is Section.SectionItemEvent.Error) && !e.isLoadMore) -> {
                if (logger.isEnabled) {
                    // Loggers other than the main one prefix the tag with their own name
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "widgetSection, fetch end")
                }
                if (section.items.isNotEmpty()) {
                    refreshItems()
                }
                val action = if (hasNewItem)
                    FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue
                else
                    AppWidgetManager.ACTION_APPWIDGET_UPDATE
                sendWidgetBroadcast(action)
                hasNewItem = false
            }
        }
    }

    private fun onItemsLoaded(list: List<FeedItem>) {
        // The item stream fills the list only while it is still empty; after that, updates come
        // through fetch events.
        if (items.isEmpty()) {
            refreshItems()
            sendWidgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        }
    }

    private fun isWidgetEligible(item: FeedItem): Boolean {
        // An item qualifies only when it is displayable, not already visible in the section, not a
        // storyboard or album, and has nsfw equal to 0.
        return FeedItemResolver.isDisplayable(item) && !section.isItemVisible(item) && !item.isStoryBoard &&
            !item.isAlbum && item.nsfw == 0
    }

    private fun sendWidgetBroadcast(action: String) {
        broadcastToWidgets(FlipboardWidgetMedium::class.java, action)
        broadcastToWidgets(FlipboardWidgetSmall::class.java, action)
    }

    private fun broadcastToWidgets(clazz: Class<*>, action: String) {
        val manager = AppWidgetManager.getInstance(context)
        // Widget ids bound to other sections are dropped, and nothing is sent when no ids remain.
        val ids = manager.getAppWidgetIds(ComponentName(context, clazz.name)).filter {
            FlipboardWidgetManager.instance.getSectionIdForWidget(it) == section.remoteId
        }.toIntArray()
        if (ids.isNotEmpty()) {
            val i = Intent(context, clazz)
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            i.action = action
            context.sendBroadcast(i)
        }
    }

    fun dispose() {
        // Disposes the event and item subscriptions made in init; the list is empty when the
        // experiment flag was off.
        widgetDisposables.forEach { it.dispose() }
    }

    fun refreshItems() {
        val list = mutableListOf<FeedItem>()
        // ensureItems runs before section.items is read.
        section.ensureItems()
        for (item in section.items) {
            if (isWidgetEligible(item)) {
                val children = item.items
                // An eligible group adds its eligible children that have an image, not the group
                // itself. For example, a group with 4 children where 2 qualify and have images
                // adds 2 items. A non-group item needs its own image.
                if (item.isGroup && children != null) {
                    val filtered = children.filter {
                        isWidgetEligible(it) && it.availableImage != null
                    }
                    list.addAll(filtered)
                } else if (item.availableImage != null){
                    list.add(item)
                }
            }
        }
        // The new list replaces the old one in a single assignment.
        items = list
    }
}
