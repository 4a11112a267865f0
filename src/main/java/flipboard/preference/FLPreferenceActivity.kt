/*
 * Hosts the settings fragments under a toolbar. The start functions launch it, optionally with a
 * TargetScreen ordinal extra, and onCreate turns that extra into a toolbar title. On a fresh
 * launch only, onCreate also adds the matching fragment and logs an enter usage event. After that
 * the title follows navigation: onPreferenceStartFragment copies the tapped preference's title,
 * and the back stack listener restores the main title once the stack empties. onSaveInstanceState
 * stores the current title so a recreated activity can show it again.
 */
package flipboard.preference

import app.settings.PushNotificationSettingsFragment
import app.settings.SettingsFragment
import app.settings.WidgetSettingsFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.feed.LocationPrompts
import uh.IdRes
import uh.LayoutRes
import uh.StringRes

class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Assigned in onCreate; onSaveInstanceState and the title updates rely on it being set by
     * then.
     */
    private lateinit var toolbar: FLToolbar

    // Restores the main title once the back stack is empty again.
    private fun updateTitle(activity: FLPreferenceActivity) {
        if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            activity.toolbar.setTitle(StringRes.settings)
        }
    }

    enum class TargetScreen {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage
    }

    companion object {
        private fun createIntent(context: Context): Intent {
            return Intent(context, FLPreferenceActivity::class.java).apply {
                // NEW_TASK lets callers start this from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun start(context: Context, targetScreen: TargetScreen) {
            context.startActivity(createIntent(context).apply {
                // The extra is the enum ordinal, so reordering TargetScreen changes which screen
                // an already built intent opens.
                putExtra("extra_target_screen", targetScreen.ordinal)
            })
        }
    }

    override fun getPageName() = "settings"

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("saved_state_title", toolbar.getTitle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_preferences)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.disableTitleAutoSize()
        setSupportActionBar(toolbar)
        // getOrNull turns an out-of-range ordinal, e.g. 9, into null, which both when blocks treat
        // as Main; a missing extra also defaults to Main.
        val targetScreen = TargetScreen.values().getOrNull(intent.extras?.getInt("extra_target_screen", TargetScreen.Main.ordinal) ?: TargetScreen.Main.ordinal)
        when (targetScreen) {
            TargetScreen.PushNotifications -> toolbar.setTitle(StringRes.push_notifications)
            TargetScreen.Widget -> toolbar.setTitle(StringRes.widget)
            TargetScreen.ReduceDataUsage -> toolbar.setTitle(StringRes.reduce_data_usage)
            else -> toolbar.setTitle(StringRes.settings).also {
                // Only the main screen passes updateTitle to addOnBackStackChangedListener, so direct target screens keep
                // their fixed title.
                getSupportFragmentManager().addOnBackStackChangedListener { updateTitle(this) }
            }
        }
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // and the event logged only on first creation.
        if (savedInstanceState == null) {
            val fragment = when (targetScreen) {
                TargetScreen.Main, null -> SettingsFragment()
                TargetScreen.PushNotifications -> PushNotificationSettingsFragment()
                TargetScreen.Widget -> WidgetSettingsFragment()
                TargetScreen.ReduceDataUsage -> AutoPlaySettingsFragment()
            }
            getSupportFragmentManager().beginTransaction().replace(IdRes.fragment_container, fragment).commit()
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings).submit()
        } else {
            toolbar.setTitle(savedInstanceState.getCharSequence("saved_state_title"))
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        toolbar.setTitle(pref.getTitle())
        // Returning false leaves the fragment switch to PreferenceFragmentCompat; this callback
        // only updates the title.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwards each result to LocationPrompts, tagged with the "settings" source.
        LocationPrompts.onActivityResult(this, requestCode, resultCode, "settings")
    }

    override fun onSupportNavigateUp(): Boolean {
        // When popBackStackImmediate() returns true, the up press counts as handled and the activity stays open.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }
}
