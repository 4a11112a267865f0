package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import account.TabStateViewModel
import app.tile.TocController
import flipboard.activities.FlipboardActivity

/**
 * Home screen on tablets: the table of contents with all of the user's tiles.
 */
class TabletTocActivity : FlipboardActivity() {

    /** What the screen does when it opens. */
    enum class Action {
        OPEN_TILES_PAGE
    }

    class TocViewModel : TabStateViewModel(), TocController.Model {
        override var isCustomizing: Boolean = false
        override var filter: TocController.Filter = TocController.Filter.ALL
        override var sortOrder: TocController.SortOrder = TocController.SortOrder.USER_DEFINED
        override var title: CharSequence = ""
    }

    // Kept in a ViewModel so customizing, filter and sort state survive configuration changes.
    private val viewModel: TocViewModel by lazy {
        ViewModelProvider(this).get(TocViewModel::class.java)
    }

    override fun getTabStateViewModel(): TocViewModel {
        return viewModel
    }

    // This is the home screen, so there is nothing to close back to: no close button, and
    // every tile is shown.
    private val tocController: TocController by lazy {
        TocController(
            host = this,
            model = viewModel,
            fragHost = true,
            onClose = { finish() },
            onXClose = null,
            interruptTouchEvents = false,
            fixedTiles = false,
            showMoreMagazines = true,
            includeTile = { true },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocController.view)
        handleAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAction(intent)
    }

    private fun handleAction(intent: Intent) {
        val source = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"
        when (intent.getStringExtra(EXTRA_ACTION)?.let { name -> Action.values().firstOrNull { it.name == name } }) {
            // Opening on the tiles page is also what happens without an action.
            Action.OPEN_TILES_PAGE, null -> tocController.load(item = null, source = source)
        }
    }

    override fun getPageName(): String = "toc"

    companion object {
        private const val EXTRA_ACTION = "extra_toc_action"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun buildIntent(context: Context): Intent = Intent(context, TabletTocActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context, action: Action): Intent =
            buildIntent(context).putExtra(EXTRA_ACTION, action.name)
    }
}
