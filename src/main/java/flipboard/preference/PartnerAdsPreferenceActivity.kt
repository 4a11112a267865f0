/*
 * Standalone activity that reuses the preferences layout and toolbar to show AdSettingsFragment
 * under a fixed settings title. start launches it as a new task so non-Activity contexts can open
 * it.
 */
package flipboard.preference

import app.settings.AdSettingsFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import uh.IdRes
import uh.LayoutRes
import uh.StringRes

class PartnerAdsPreferenceActivity: FlipboardActivity()  {
    override fun getPageName() = "partner_ads_settings"

    private lateinit var toolbar: FLToolbar

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_preferences)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.disableTitleAutoSize()
        setSupportActionBar(toolbar)
        toolbar.setTitle(StringRes.settings)
        // Each onCreate call commits a replace with a new AdSettingsFragment into the fragment
        // container.
        getSupportFragmentManager().beginTransaction().replace(IdRes.fragment_container, AdSettingsFragment()).commit()
    }
}
