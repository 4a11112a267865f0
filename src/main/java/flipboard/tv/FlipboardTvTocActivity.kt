/*
 * Shows a table-of-contents screen whose view and loading come from a TocController, while its
 * state lives in a TocViewModel obtained through ViewModelProvider, so it is scoped to this
 * activity. Launch starts the activity with a navigation source extra, and onCreate sets the
 * controller's view as content before passing that source to load.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import util.ViewUtils
import app.tile.TocController
import account.TabStateViewModel
import app.feed.isThanksSection
import uh.DrawableRes

class FlipboardTvTocActivity : FlipboardActivity() {
    /**
     * Starts out not customizing, showing all tiles in the user-defined order, with an empty
     * title.
     */
    class TocViewModel : TabStateViewModel(), TocController.Model {
        override var isCustomizing: Boolean = false
        override var filter: TocController.Filter = TocController.Filter.ALL
        override var sortOrder: TocController.SortOrder = TocController.SortOrder.USER_DEFINED
        override var title: CharSequence = ""
    }

    private val viewModel: TocViewModel by lazy {
        ViewModelProvider(this).get(TocViewModel::class.java)
    }

    override fun getTabStateViewModel(): TocViewModel {
        return viewModel
    }

    /**
     * Built lazily on first use in onCreate; its close callback finishes this activity.
     */
    val tocController: TocController by lazy {
        TocController(
            host = this,
            model = viewModel,
            fragHost = true,
            onClose = { finish() },
            onXClose = ViewUtils.getDrawable(this, DrawableRes.ic_close),
            interruptTouchEvents = false,
            fixedTiles = false,
            showMoreMagazines = true,
            includeTile = { it.isThanksSection() },
        )
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(tocController.view)

        // If the extra is missing, the controller loads with the source "unknown".
        val source = intent.getStringExtra("extra_nav_from")
        tocController.load(item = null, source = source ?: "unknown")
    }

    override fun getScreenName(): String {
        return "flipboard_tv_toc"
    }

    companion object Launcher {
        fun launch(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
                .putExtra("extra_nav_from", navFrom)

            context.startActivity(intent)
        }
    }
}
