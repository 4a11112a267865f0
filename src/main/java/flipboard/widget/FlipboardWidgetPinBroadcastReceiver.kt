package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Called back once the launcher has pinned a widget: the new widget gets its section and is drawn
 * at once.
 */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        FlipboardWidgetManager.instance.getUpdaterForWidget(widgetId)
        val update = Intent(context, FlipboardWidgetMedium::class.java)
                .setAction(FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        context.sendBroadcast(update)
    }
}
