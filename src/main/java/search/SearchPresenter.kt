package search

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ViewFlipper
import flipboard.gui.PagePresenter
import flipboard.gui.search.SourceSearchPresenter
import flipboard.gui.section.SectionNavigator
import util.IntentUtil

/**
 * The search page of the bottom navigation: sections are searched as the user types, and picking
 * one opens it. The page opens to the query saved under [KEY_QUERY] when one is given.
 */
class SearchPresenter(
    private val activity: Activity,
    @Suppress("UNUSED_PARAMETER") viewFlipper: ViewFlipper,
    savedInstanceState: Bundle?
) : PagePresenter {

    private val container = FrameLayout(activity)
    private var navFrom: String? = null

    init {
        showSearch(savedInstanceState?.getString(KEY_QUERY))
    }

    private fun showSearch(query: String?) {
        container.removeAllViews()
        container.addView(SourceSearchPresenter(activity, query, true) { section ->
            SectionNavigator.fromSectionId(section.remoteId, section.feedType, section.title, section.service)
                .openSection(activity, navFrom ?: NAV_FROM)
        }.view)
    }

    override fun getView(): View = container

    override fun onPageEnter(savedState: Bundle?, navFrom: String?) {
        this.navFrom = navFrom
        savedState?.getString(KEY_QUERY)?.let { showSearch(it) }
    }

    override fun onPageExit() {
        IntentUtil.hideSoftKeyboard(activity)
    }

    /** Back to a new search, with the query in [bundle] when there is one. */
    fun reset(bundle: Bundle?) {
        showSearch(bundle?.getString(KEY_QUERY))
    }

    companion object {
        const val KEY_QUERY = "search_query"
        private const val NAV_FROM = "search"
    }
}
