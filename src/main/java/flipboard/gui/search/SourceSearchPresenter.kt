package flipboard.gui.search

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import rx.EmptyObserver

/**
 * A search box over a list of matching sections, searched on the server as the user types. A tap
 * on a result hands its section to [onSectionPicked]. With [showCategoryHeaders] the results are
 * grouped under their category titles.
 */
class SourceSearchPresenter(
    private val context: Context,
    initialQuery: String?,
    private val showCategoryHeaders: Boolean,
    private val onSectionPicked: (Section) -> Unit
) {
    private sealed class Row {
        class Header(val title: String) : Row()
        class Result(val item: SearchResultItem) : Row()
    }

    private val searchInput = FLSearchEditText(context)
    private val resultsList = RecyclerView(context)
    private val rows = ArrayList<Row>()
    private val handler = Handler(Looper.getMainLooper())
    private var pendingSearch: Runnable? = null
    private var searchSubscription: Disposable? = null

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(searchInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(resultsList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        resultsList.layoutManager = LinearLayoutManager(context)
        resultsList.adapter = ResultsAdapter()
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                scheduleSearch(s?.toString()?.trim().orEmpty())
            }
        })
        if (!initialQuery.isNullOrBlank()) searchInput.setText(initialQuery)
        searchInput.requestFocus()
    }

    private fun scheduleSearch(query: String) {
        pendingSearch?.let { handler.removeCallbacks(it) }
        if (query.isEmpty()) {
            searchSubscription?.dispose()
            showResults(null)
            return
        }
        val search = Runnable { search(query) }
        pendingSearch = search
        handler.postDelayed(search, SEARCH_DELAY_MS)
    }

    private fun search(query: String) {
        searchSubscription?.dispose()
        val observer = object : EmptyObserver<SearchResultStream>() {
            override fun onNext(t: SearchResultStream) {
                // A reply for an older query is dropped.
                if (searchInput.text?.toString()?.trim() == query) showResults(t)
            }
        }
        FlipboardManager.instance.flapClient.client.sectionSearch(query)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(observer)
        searchSubscription = observer
    }

    private fun showResults(results: SearchResultStream?) {
        rows.clear()
        results?.stream?.forEach { category ->
            val items = category.searchResultItems.orEmpty().filter { it.remoteid != null }
            if (items.isEmpty()) return@forEach
            val title = category.categoryTitle
            if (showCategoryHeaders && !title.isNullOrEmpty()) rows.add(Row.Header(title))
            items.mapTo(rows) { Row.Result(it) }
        }
        resultsList.adapter?.notifyDataSetChanged()
    }

    private fun onResultClicked(item: SearchResultItem) {
        val user = FlipboardManager.instance.currentUser
        val section = user.findSection(item.remoteid.toString()) ?: Section(item)
        onSectionPicked(section)
    }

    private class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    private inner class ResultsAdapter : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = if (rows[position] is Row.Header) TYPE_HEADER else TYPE_RESULT

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val textView = TextView(parent.context)
            val padding = (parent.resources.displayMetrics.density * ROW_PADDING_DP).toInt()
            textView.setPadding(padding, padding, padding, padding)
            textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (viewType == TYPE_HEADER) textView.setTypeface(textView.typeface, Typeface.BOLD)
            return RowHolder(textView)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> {
                    holder.textView.text = row.title
                    holder.textView.setOnClickListener(null)
                    holder.textView.isClickable = false
                }
                is Row.Result -> {
                    holder.textView.text = row.item.title
                    holder.textView.setOnClickListener { onResultClicked(row.item) }
                }
            }
        }
    }

    companion object {
        private const val SEARCH_DELAY_MS = 300L
        private const val ROW_PADDING_DP = 12
        private const val TYPE_HEADER = 0
        private const val TYPE_RESULT = 1
    }
}

/** The same search, under the name the section switcher uses. */
typealias SectionSearchDialog = SourceSearchPresenter
