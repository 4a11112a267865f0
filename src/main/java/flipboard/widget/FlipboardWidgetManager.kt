package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.R
import app.widget.SectionWidgetUpdater
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.util.Logger

/**
 * Keeps which section each home screen widget shows, one [SectionWidgetUpdater] per shown section,
 * and the alarm that refreshes the widgets at the chosen interval.
 */
class FlipboardWidgetManager private constructor(private val context: Context) {
    val log: Logger = Logger.getLog("widget")
    private val updaters = mutableMapOf<String, SectionWidgetUpdater>()

    /** The remote id of the section the widget shows; null for a widget never given one. */
    fun getSectionIdForWidget(widgetId: Int): String? = prefs.getString(KEY_WIDGET_SECTION_PREFIX + widgetId, null)

    fun setSectionIdForWidget(widgetId: Int, sectionId: String) {
        prefs.edit().putString(KEY_WIDGET_SECTION_PREFIX + widgetId, sectionId).apply()
    }

    /** Forgets deleted widgets, and drops the updater of a section no widget shows any more. */
    fun removeWidgets(widgetIds: IntArray) {
        val editor = prefs.edit()
        widgetIds.forEach { editor.remove(KEY_WIDGET_SECTION_PREFIX + it) }
        editor.apply()
        val shown = allWidgetIds().mapNotNull { getSectionIdForWidget(it) }.toSet()
        synchronized(updaters) {
            updaters.keys.filter { it !in shown }.forEach { updaters.remove(it)?.dispose() }
        }
    }

    /**
     * The updater of the widget's section, made on first use. A widget without a section is given
     * the user's first section.
     */
    fun getUpdaterForWidget(widgetId: Int): SectionWidgetUpdater? {
        val user = FlipboardManager.instance.user
        val sectionId = getSectionIdForWidget(widgetId)
                ?: user.sections.firstOrNull()?.remoteId?.also { setSectionIdForWidget(widgetId, it) }
                ?: return null
        return synchronized(updaters) {
            updaters.getOrPut(sectionId) { SectionWidgetUpdater(context, user.getSectionById(sectionId)) }
        }
    }

    /** Fetches the section of every widget of either size. */
    fun refreshShownSections() {
        allWidgetIds().mapNotNull { getUpdaterForWidget(it) }
                .distinct()
                .forEach { FeedUpdater.refreshSection(it.section, true, false) }
    }

    private fun allWidgetIds(): List<Int> {
        val manager = AppWidgetManager.getInstance(context)
        return listOf(FlipboardWidgetMedium::class.java, FlipboardWidgetSmall::class.java).flatMap {
            manager.getAppWidgetIds(ComponentName(context, it)).toList()
        }
    }

    /** Sets the repeating refresh alarm for [interval]; NEVER cancels it. */
    fun scheduleUpdates(interval: UpdateInterval) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, FlipboardWidgetMedium::class.java)
                .setAction(FlipboardWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(pendingIntent)
        if (interval.millis > 0) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    android.os.SystemClock.elapsedRealtime() + interval.millis, interval.millis, pendingIntent)
        }
    }

    companion object {
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"
        private const val KEY_WIDGET_SECTION_PREFIX = "pref_key_widget_section_"

        val instance: FlipboardWidgetManager by lazy { FlipboardWidgetManager(FlipboardManager.instance.appContext) }

        val prefs: SharedPreferences
            get() = FlipboardManager.instance.sharedPreferences

        /** Stored as milliseconds; a stored value matching no interval reads as NEVER. */
        var updateInterval: UpdateInterval
            get() {
                val millis = prefs.getLong(KEY_UPDATE_INTERVAL, 0L)
                return UpdateInterval.values().firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
            }
            set(value) {
                prefs.edit().putLong(KEY_UPDATE_INTERVAL, value.millis).apply()
                instance.scheduleUpdates(value)
            }

        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            NEVER(0L, R.string.widget_update_interval_never),
            ONE_HOUR(AlarmManager.INTERVAL_HOUR, R.string.widget_update_interval_one_hour),
            TWELVE_HOURS(AlarmManager.INTERVAL_HALF_DAY, R.string.widget_update_interval_twelve_hours),
            ONE_DAY(AlarmManager.INTERVAL_DAY, R.string.widget_update_interval_one_day)
        }
    }
}
