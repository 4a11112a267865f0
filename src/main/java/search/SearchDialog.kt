package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import flipboard.gui.search.SourceSearchPresenter
import flipboard.gui.section.SectionNavigator

/**
 * Search shown over the current screen: sections are searched as the user types, and picking one
 * opens it and closes the search.
 */
class SearchDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val query = arguments?.getString(ARG_QUERY)
        return SourceSearchPresenter(requireContext(), query, true) { section ->
            SectionNavigator.fromSectionId(section.remoteId, section.feedType, section.title, section.service)
                .openSection(requireContext(), NAV_FROM)
            dismiss()
        }.view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    companion object {
        private const val ARG_QUERY = "query"
        private const val NAV_FROM = "search"

        /** A search that starts with [query] typed in, or empty. */
        @JvmStatic
        fun newInstance(query: String?): SearchDialog = SearchDialog().apply {
            arguments = Bundle().apply { putString(ARG_QUERY, query) }
        }
    }
}
