/*
 * Hosts a ViewHistoryPage inside the activity. The page is built in onCreate from the history
 * section, the shared view model and the navigation source. The activity's onCreate and onDestroy
 * also call the page's own onCreate and onDestroy. The same view model serves as the activity's
 * tab state.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.viewhistory.ViewHistoryHelper
import app.viewhistory.ViewHistoryPage
import app.viewhistory.ViewHistorySectionState

/**
 * The reading history: the [ViewHistoryPage] of the history section, its state kept in a
 * [ViewHistorySectionState]. The page's back button closes the screen.
 */
class ViewHistoryActivity : FlipboardActivity() {
    /**
     * Lazy, so the ViewModelProvider is first asked only once the activity exists. The provider
     * returns the same instance across configuration changes.
     */
    private val viewModel: ViewHistorySectionState by lazy { ViewModelProvider(this)[ViewHistorySectionState::class.java] }
    private lateinit var page: ViewHistoryPage

    override fun getTabStateViewModel(): ViewHistorySectionState = viewModel

    override fun getPageName(): String = "view_history"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "unknown" when the activity is started without createIntent.
        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        page = ViewHistoryPage(this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)
        setContentView(page.contentView)
        // The page receives the saved state after its content view has been set on the activity.
        page.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // page is assigned unconditionally in onCreate, so it is set by the time the activity is
        // destroyed.
        page.onDestroy()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            val intent = Intent(context, ViewHistoryActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            return intent
        }
    }
}
