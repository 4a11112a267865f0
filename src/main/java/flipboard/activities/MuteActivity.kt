/*
 * Lists the current user's muted authors, with a text view shown in place of the list when there
 * are none. After the user confirms in a dialog, an author is unmuted. The adapter holds a copy of
 * the muted authors, so each unmute removes the row from the adapter by hand right after calling
 * muteAuthors with false.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardManager
import res.R

/**
 * The authors the current user muted. Tapping one asks whether to unmute them; the result is
 * RESULT_OK once any author was unmuted.
 */
class MuteActivity : FlipboardActivity() {

    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var emptyView: TextView

    override fun getPageName(): String = "mute"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.muted_users_pref_title)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList(FlipboardManager.instance.user.getMutedAuthors()))
        val listView = ListView(this)
        emptyView = TextView(this)
        emptyView.setText(R.string.muted_authors_empty)
        // ListView shows emptyView by itself whenever the adapter has no rows, including after the
        // last author is removed.
        listView.emptyView = emptyView
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            adapter.getItem(position)?.let { confirmUnmute(it) }
        }
        setContentView(listView)
        // The empty view must also be added to the window, because setting it on the ListView only
        // toggles its visibility and does not place it in any layout.
        addContentView(emptyView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun confirmUnmute(author: String) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.unmute_author_format, author))
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                FlipboardManager.instance.user.muteAuthors(listOf(author), false)
                adapter.remove(author)
                // Every confirmed unmute sets RESULT_OK again. Cancelling a dialog leaves the
                // earlier result as it was.
                setResult(Activity.RESULT_OK)
            }
            .show()
    }
}
