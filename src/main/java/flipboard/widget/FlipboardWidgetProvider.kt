/*
 * Draws a home screen widget from the updater that FlipboardWidgetManager gives for each widget
 * id. The LOADING action draws the loading state, and the REFRESH action redraws widgets or asks
 * the manager to refetch. The normal update path and the REFRESH-with-ids path both go through
 * onUpdate and then itemViews, which fills the title and item rows over baseViews. Deleted widget
 * ids are passed to the manager so it can drop them.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.R

/**
 * A home screen widget showing the newest eligible items of one section. [itemCount] says how many
 * item titles the widget's size has room for.
 */
abstract class FlipboardWidgetProvider(private val itemCount: Int) : AppWidgetProvider() {

    /**
     * The keyValue strings are used as the intent action, both by senders and by the match in
     * onReceive, so they must stay in step with how the widget is declared.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_WIDGET_LOADING("flipboard.widget.action.LOADING"),
        ACTION_WIDGET_REFRESH("flipboard.widget.action.REFRESH")
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WidgetAction.ACTION_WIDGET_LOADING.keyValue -> {
                val manager = AppWidgetManager.getInstance(context)
                idsOf(context, intent).forEach { manager.updateAppWidget(it, loadingViews(context)) }
            }
            WidgetAction.ACTION_WIDGET_REFRESH.keyValue -> {
                val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (ids == null) {
                    // From the interval alarm: fetch every shown section, whose updaters then
                    // broadcast the new items.
                    FlipboardWidgetManager.instance.refreshShownSections()
                } else {
                    // Only redraws from the items the updater holds now; nothing is fetched on
                    // this path.
                    onUpdate(context, AppWidgetManager.getInstance(context), ids)
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, itemViews(context, id))
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        FlipboardWidgetManager.instance.removeWidgets(appWidgetIds)
    }

    /**
     * With no ids in the intent, this falls back to every widget of the concrete subclass. The
     * ComponentName uses javaClass, so a FlipboardWidgetSmall broadcast reaches only small
     * widgets.
     */
    private fun idsOf(context: Context, intent: Intent): IntArray =
            intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: allWidgetIds(context).toIntArray()

    private fun allWidgetIds(context: Context): List<Int> =
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, javaClass)).toList()

    private fun loadingViews(context: Context): RemoteViews = baseViews(context).apply {
        setTextViewText(R.id.widget_status, context.getString(R.string.loading_message))
        setViewVisibility(R.id.widget_status, View.VISIBLE)
    }

    private fun itemViews(context: Context, widgetId: Int): RemoteViews {
        val views = baseViews(context)
        // When there is no updater, the base layout is returned as it is: the status is hidden and
        // no title or items are set.
        val updater = FlipboardWidgetManager.instance.getUpdaterForWidget(widgetId) ?: return views
        views.setTextViewText(R.id.widget_section_title, updater.section.title)
        // Only three rows exist, so an itemCount above 3 still shows at most three. For example,
        // with itemCount 1 and five items, row 1 shows item 0 and rows 2 and 3 are GONE.
        val itemViewIds = listOf(R.id.widget_item_1, R.id.widget_item_2, R.id.widget_item_3)
        itemViewIds.forEachIndexed { i, viewId ->
            val item = updater.items.getOrNull(i)
            if (i < itemCount && item != null) {
                views.setTextViewText(viewId, item.title)
                views.setViewVisibility(viewId, View.VISIBLE)
            } else {
                views.setViewVisibility(viewId, View.GONE)
            }
        }
        // The status row is shown only when the updater has no items. itemViews never sets its
        // text, so it shows whatever the layout gives it.
        views.setViewVisibility(R.id.widget_status, if (updater.items.isEmpty()) View.VISIBLE else View.GONE)
        return views
    }

    private fun baseViews(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_section)
        // The status starts hidden; loadingViews and itemViews turn it on when needed.
        views.setViewVisibility(R.id.widget_status, View.GONE)
        // If the package has no launch intent, the widget gets no tap handler. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every widget.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            val open = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_root, open)
        }
        return views
    }
}
