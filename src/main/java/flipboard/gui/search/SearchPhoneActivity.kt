package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator

/**
 * Full-screen section search: a search box over the matching sections; picking one opens it.
 */
class SearchPhoneActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = SourceSearchPresenter(this, intent.getStringExtra(EXTRA_QUERY), true) { section ->
            SectionNavigator.fromSection(section).openSection(this, NAV_FROM)
        }
        setContentView(presenter.view)
    }

    companion object {
        private const val EXTRA_QUERY = "extra_search_query"
        private const val NAV_FROM = "search"

        /** Opens the search, starting with [query] when one is given. */
        @JvmStatic
        fun launch(context: Context, query: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            if (query != null) intent.putExtra(EXTRA_QUERY, query)
            context.startActivity(intent)
        }
    }
}
