/*
 * Shows or hides an error panel inside an item view, with title and subtitle text chosen by
 * whether the network manager reports a connection. The constructor looks up the child views and
 * wires the action button to the caller's callback. bind fills in the text and makes the root
 * visible. hide collapses the root with GONE, so it takes no layout space.
 */
package ads

import android.view.View
import android.widget.TextView
import app.R
import flipboard.gui.lazyViewString
import flipboard.service.FlipboardManager

class LoadingFailedViewHolder(itemView: View, onActionClick: (View) -> Unit) {
    private val rootView : View = itemView
    private val loggedOutTitle: String by lazyViewString(itemView, R.string.search_loading_error_logged_out_title)
    private val loggedOutSubtitle: String by lazyViewString(itemView, R.string.search_loading_error_logged_out_subtitle)
    private val loggedInTitle: String by lazyViewString(itemView, R.string.search_loading_error_title)
    private val loggedInSubtitle: String by lazyViewString(itemView, R.string.search_loading_error_subtitle)
    private val titleView: TextView = itemView.findViewById(R.id.loading_failed_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.loading_failed_subtitle)
    private val actionButton: View = itemView.findViewById(R.id.loading_failed_action_button)

    init {
        // Each click passes the clicked view straight to onActionClick.
        actionButton.setOnClickListener {
            onActionClick(it)
        }
    }

    fun hide() {
        rootView.visibility = View.GONE
    }

    fun bind() {
        // Connectivity is checked on every call, so calling bind again after the network state
        // changes picks the other pair of strings.
        if (FlipboardManager.instance.networkManager.isConnected) {
            titleView.text = loggedInTitle
            subtitleView.text = loggedInSubtitle
        } else {
            titleView.text = loggedOutTitle
            subtitleView.text = loggedOutSubtitle
        }
        // The text is filled before the panel is made visible, so it never appears with stale text
        // from the previous bind.
        rootView.visibility = View.VISIBLE
    }
}
