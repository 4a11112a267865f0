/*
 * Builds a single-fragment screen from intent extras: createIntent packs the title, fragment type
 * and origin, and onCreate reads them back. onCreate picks the fragment before inflating any
 * layout, so an unknown type is reported and the activity finishes without drawing anything.
 * Otherwise it inflates the toolbar layout, applies the title and adds the fragment on first
 * creation only.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import account.LicensesFragment
import account.WebFragment
import androidx.fragment.app.Fragment
import app.feed.CrashReporter
import app.settings.AccountSettingsFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.io.RequestLogStore
import flipboard.service.AppConfig
import res.R

/**
 * Hosts one fragment under a toolbar, chosen by the "extra_fragment_type" int: 1 is the account
 * page (connected accounts), 2 the privacy policy page, 3 the list of logged network requests and
 * 4 the bundled legal notices. The toolbar shows "extra_title".
 */
class GenericFragmentActivity : FlipboardActivity() {

    override fun getPageName(): String = "generic_fragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The origin falls back to "unknown" when absent and is passed on only to the privacy
        // page.
        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // A missing type extra reads as -1, which createFragment maps to null.
        val fragment = createFragment(intent.getIntExtra("extra_fragment_type", -1), navFrom)
        if (fragment == null) {
            // Reported as non-fatal, so a bad type closes the screen instead of crashing the app.
            CrashReporter.logNonFatal(IllegalArgumentException("Invalid fragment type for GenericFragmentActivity"))
            finish()
            return
        }
        setContentView(R.layout.generic_toolbar_activity)
        val toolbar = findViewById<FLToolbar>(R.id.root_toolbar)
        setupToolbar(toolbar)
        intent.getStringExtra("extra_title")?.let { toolbar.setTitle(it) }
        // On recreation the fragment manager restores the earlier fragment itself, so the one
        // built above goes unused and is not added a second time.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
        }
    }

    private fun createFragment(type: Int, navFrom: String): Fragment? {
        return when (type) {
            1 -> AccountSettingsFragment()
            2 -> WebFragment.newInstance(AppConfig.getConfig().privacyPolicyURLString, navFrom)
            3 -> RequestLogsFragment()
            4 -> LicensesFragment.create()
            else -> null
        }
    }

    /** The logged network requests, newest last: method, status and url of each. */
    class RequestLogsFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            // A null method leaves a leading space, e.g. method null, status 404 gives " 404 "
            // followed by the url.
            val rows = RequestLogStore.getLogEntries().map { "${it.httpMethod ?: ""} ${it.statusCode} ${it.url}" }
            val listView = ListView(context)
            listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows)
            // With no entries, a text message takes the list's place as the view.
            if (rows.isEmpty()) {
                return TextView(context).apply { setText(R.string.request_logs_empty) }
            }
            return listView
        }
    }

    companion object {
        /**
         * Lets Java callers invoke createIntent on the class without going through Companion.
         */
        @JvmStatic
        fun createIntent(context: Context, title: String?, fragmentType: Int, navFrom: String): Intent {
            val intent = Intent(context, GenericFragmentActivity::class.java)
            // A null title is stored as-is, and onCreate then leaves the toolbar title unchanged.
            intent.putExtra("extra_title", title)
            intent.putExtra("extra_fragment_type", fragmentType)
            intent.putExtra("extra_nav_from", navFrom)
            return intent
        }
    }
}
