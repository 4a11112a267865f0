/*
 * Builds the widget settings: an optional row that asks the launcher to pin the medium widget, and
 * a single-choice list of update intervals. The pin row needs the widget experiment, API 26 or
 * higher, and a launcher that supports pinning. The interval is read and written through
 * FlipboardWidgetManager.Companion.updateInterval. The fragment tracks the checked row itself so
 * that only one row stays checked.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.experiments.ExperimentFlags
import app.resources.StringRes
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver

class WidgetSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        addWidgetSection(screen)
        addUpdateIntervalSection(screen)
        preferenceScreen = screen
    }

    private fun addWidgetSection(screen: PreferenceScreen) {
        // Pinning widgets from the app requires API 26.
        if (!ExperimentFlags.isWidgetEnabled() || Build.VERSION.SDK_INT < 26) return

        val context = requireContext()
        val category = FLPreferenceCategory(context).apply {
            showDivider = true
            isSingleLineTitle = false
        }
        // The category is added before pinning support is checked, so with an unsupported launcher
        // it stays on the screen with only its divider.
        screen.addPreference(category)

        // takeIf gives null when the launcher cannot pin, and the section stops there.
        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)?.takeIf {
            it.isRequestPinAppWidgetSupported
        } ?: return

        val addWidgetPreference = Preference(context).apply {
            setTitle(StringRes.add_widget_to_home_screen)
            // this@apply passes the Preference itself, not the fragment.
            setOnPreferenceClickListener { requestPinWidget(context, appWidgetManager, this@apply) }
            isSingleLineTitle = false
        }
        category.addPreference(addWidgetPreference)
    }

    private fun requestPinWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        preference: Preference,
    ): Boolean {
        UsageEvent
            .create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
            .submit()
        // The system sends this broadcast to the receiver once the widget is pinned. FLAG_MUTABLE
        // lets the system add extras to the intent when it sends it.
        val intent = Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val myProvider = ComponentName(context, FlipboardWidgetMedium::class.java)
        // Null extras means no configuration bundle is sent for the new widget.
        appWidgetManager.requestPinAppWidget(
            myProvider,
            null,
            pendingIntent,
        )
        return true
    }

    private fun addUpdateIntervalSection(screen: PreferenceScreen) {
        val context = requireContext()
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.widget_update_interval)
            isSingleLineTitle = false
        }
        screen.addPreference(category)

        val widgetManager = FlipboardWidgetManager.Companion
        // When no interval has been stored yet, it is set to NEVER so that one of the rows below
        // starts checked.
        if (!widgetManager.prefs.contains("pref_key_widget_update_interval_millis")) {
            widgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.NEVER
        }
        // Holds the row that is currently checked. Every row's listener reads and updates it.
        var currentCheckedPreference: RadioButtonPreference? = null
        for (value in FlipboardWidgetManager.Companion.UpdateInterval.values()) {
            val updateIntervalItem = RadioButtonPreference(context).apply {
                setTitle(value.displayNameResId)
                isChecked = widgetManager.updateInterval == value
                if (isChecked) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    // Clicking a different row unchecks the one that was checked and makes this
                    // row the tracked one. For example, with NEVER checked, clicking another
                    // interval unchecks NEVER.
                    if (currentCheckedPreference != this) {
                        (currentCheckedPreference as CheckBoxPreference?)?.isChecked = false
                        currentCheckedPreference = this
                    }
                    // The clicked value is stored again even when the same row is clicked twice.
                    widgetManager.updateInterval = value
                    true
                }
                isSingleLineTitle = false
            }
            category.addPreference(updateIntervalItem)
        }
    }
}
