/*
 * Shows one switch for each push-notification setting, grouped into content and social categories
 * from the app config. The user's values are loaded into settingValues once, when the fragment is
 * built. Each click writes the switch's new state into that map and logs a subscribe or
 * unsubscribe event. The map goes back to the current user only in onDestroy, and only if some
 * switch was clicked.
 */
package app.settings

import android.os.Bundle
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.resources.StringRes
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Read once when the fragment is built, after the configured defaults fill in the settings the
     * user has none of. When this is null, every switch starts off and toggles are stored nowhere.
     */
    private val settingValues: MutableMap<String, Boolean>? =
            FlipboardManager.instance.currentUser.also { FlipboardManager.instance.updatePushNotificationSettings(it) }.getNotificationSettings()

    /**
     * Any switch click sets this, even one that puts a setting back to how it started. It decides
     * whether onDestroy writes the map back.
     */
    private var hasChanges: Boolean = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        val settings = AppConfig.getConfigSetting().pushNotificationSettingsGrouped

        // Without grouped settings in the config, the screen stays empty.
        if (settings != null) {
            addSettingsCategory(
                    screen,
                    StringRes.push_notification_category_content,
                    settings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )

            addSettingsCategory(
                    screen,
                    StringRes.push_notification_category_social,
                    settings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }

        preferenceScreen = screen
    }

    /**
     * Logs one enter event, for the notification settings type, each time the fragment is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.notification_settings
                )
                .submit()
    }

    private fun addSettingsCategory(screen: PreferenceScreen, title: Int, settings: List<String>?) {
        // A null or empty group adds no category, so no header appears without switches under it.
        if (settings.isNullOrEmpty()) {
            return
        }
        val category = PreferenceCategory(screen.context).apply {
            setTitle(title)
            isSingleLineTitle = false
        }
        screen.addPreference(category)
        for (setting in settings) {
            val pref = SwitchPreferenceCompat(screen.context).apply {
                this.title = FlipboardManager.instance.getDynamicString(setting)
                // A setting that is missing from the map, or a null map, shows as off.
                isChecked = settingValues?.get(setting) ?: false
                // This listener runs after the switch has toggled itself, so isChecked already
                // holds the new state.
                setOnPreferenceClickListener {
                    settingValues?.put(setting, isChecked)
                    hasChanges = true

                    // The event type is the title in lowercase with spaces turned into
                    // underscores; for example, "Breaking News" becomes "breaking_news".
                    UsageEvent.create(
                                    if (isChecked) {
                                        UsageEvent.EventAction.subscribe
                                    } else {
                                        UsageEvent.EventAction.unsubscribe
                                    },
                                    UsageEvent.EventCategory.push_message
                            )
                            .set(
                                    UsageEvent.CommonEventData.type,
                                    this.title.toString().lowercase().replace(" ", "_")
                            )
                            .submit()
                    true
                }
                isSingleLineTitle = false
            }
            category.addPreference(pref)
        }
    }

    override fun onDestroy() {
        // Sends the whole edited map, not single changes, to the current user.
        if (hasChanges) {
            settingValues?.let { FlipboardManager.instance.currentUser.setNotificationSettings(it) }
        }

        super.onDestroy()
    }
}
