/*
 * A toolbar view that switches between a title mode (title, search and clear buttons) and a search
 * mode (the edit text), and logs usage events with time spent on entering and leaving search.
 * Typed text updates the search icon on every change. It reaches searchTextChangedCallback only
 * after 500 ms without further changes, and only on the UI side. Back closes search if it is open
 * and otherwise calls onClickBack. closeSearch is public so a host can close search too, and it
 * reports whether it did.
 */
package app.viewhistory

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import app.R
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import textevents.TextEvents
import util.IntentUtil
import util.ViewUtils

class SearchActionBar(context: Context) : FrameLayout(context) {
    val searchButton: View
    /**
     * -1 means no search session is being timed. It is set when search mode opens and reset to -1
     * on exit, so only a session that actually started adds time_spent.
     */
    private var searchStartTimeMs = -1L
    private val backButton: View
    private val searchEditText: TextView
    val clearButton: View
    val titleView: TextView
    private val searchDrawable: Drawable
    /**
     * These callbacks are optional; when unset, the events are simply not forwarded.
     */
    var onClickBack: (() -> Unit)? = null
    var searchTextChangedCallback: ((String?) -> Unit)? = null
    var searchModeToggled: ((Boolean) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_history_action_bar, this)
        backButton = findViewById(R.id.view_history_action_bar_back_button)
        searchEditText = this.findViewById(R.id.view_history_action_bar_search_edit_text)
        clearButton = this.findViewById(R.id.view_history_action_bar_clear_button)
        titleView = findViewById(R.id.view_history_action_bar_title_view)
        searchButton = this.findViewById(R.id.view_history_action_bar_search_button)
        searchDrawable = ViewUtils.getDrawable(context, R.drawable.ic_search)
        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundColor))
        elevation = context.resources.getDimension(R.dimen.action_bar_elevation)
        searchButton.setOnClickListener { this.onSearchButtonClicked(it) }
        backButton.setOnClickListener { this.onBackButtonClicked(it) }
        // The icon update runs before the debounce so it follows every keystroke, while only
        // settled text goes on; typing "abc" quickly yields a single dispatch of "abc".
        val searchEvents = TextEvents.textChanges(searchEditText)
            .doOnNext { this.updateSearchIcon(it) }
            .debounce(500, TimeUnit.MILLISECONDS)
        ViewUtils.observeOnUi(searchEvents)
            .doOnNext { this.dispatchSearchText(it) }
            .subscribe()
        searchEditText.setOnEditorActionListener { v, actionId, event ->
            this.onEditorAction(v, actionId, event)
        }
    }

    private fun onSearchButtonClicked(view: View) {
        setSearchMode(true)
    }

    private fun onBackButtonClicked(view: View) {
        // A back press first leaves search mode; onClickBack fires only when search was not open.
        if (!closeSearch()) {
            onClickBack?.invoke()
        }
    }

    private fun updateSearchIcon(sequence: CharSequence?) {
        // The search drawable shows only while the field is null or empty. Indices 1 to 3 (top,
        // right, bottom) are passed back unchanged, so only the left drawable is swapped.
        val showIcon = sequence.isNullOrEmpty()
        val compoundDrawables = searchEditText.compoundDrawables
        if (showIcon) {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                searchDrawable,
                compoundDrawables.get(1),
                compoundDrawables.get(2),
                compoundDrawables.get(3)
            )
        } else {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                compoundDrawables.get(1),
                compoundDrawables.get(2),
                compoundDrawables.get(3)
            )
        }
    }

    private fun dispatchSearchText(sequence: CharSequence?) {
        searchTextChangedCallback?.invoke(sequence?.toString())
    }

    /**
     * Only the IME search action is consumed, hiding the keyboard; any other action returns false
     * so default handling still runs.
     */
    private fun onEditorAction(view: TextView, id: Int, event: KeyEvent?): Boolean {
        if (id != EditorInfo.IME_ACTION_SEARCH) {
            return false
        }
        ViewUtils.hideKeyboard(context, view)
        return true
    }

    private fun setSearchMode(searching: Boolean) {
        // Listeners hear the new mode before any view visibility changes.
        searchModeToggled?.invoke(searching)
        val requestedVisibility = if (searching) View.VISIBLE else View.GONE
        searchEditText.visibility = requestedVisibility
        // The title-mode views are visible exactly when the edit text is hidden.
        searchButton.visibility = if (!searching) View.VISIBLE else View.GONE
        clearButton.visibility = if (!searching) View.VISIBLE else View.GONE
        titleView.visibility = if (!searching) View.VISIBLE else View.GONE
        if (searching) {
            searchStartTimeMs = System.currentTimeMillis()
            val event = UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general
            )
            event[UsageEvent.CommonEventData.type] = UsageEvent.Filter.search_history
            event.submit()
            searchEditText.requestFocus()
            IntentUtil.showKeyboard(context, searchEditText, 0)
        } else {
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            event[UsageEvent.CommonEventData.type] = UsageEvent.Filter.search_history
            // If search was entered at 1000 ms and left at 4000 ms, time_spent is 3000; without a
            // recorded start the field is left out.
            if (searchStartTimeMs > -1) {
                event[UsageEvent.CommonEventData.time_spent] = System.currentTimeMillis() - searchStartTimeMs
            }
            event.submit()
            searchStartTimeMs = -1
        }
    }

    /** Whether the search field is open (search mode). */
    fun isSearchActive(): Boolean = searchEditText.visibility == View.VISIBLE

    /**
     * Returns true only if search was open and has now been closed. Mode is switched and logged
     * first, then the text is emptied and the keyboard hidden.
     */
    fun closeSearch(): Boolean {
        if (searchEditText.visibility == View.VISIBLE) {
            setSearchMode(false)
            searchEditText.text = ""
            ViewUtils.hideKeyboard(context, this)
            return true
        }
        return false
    }
}
