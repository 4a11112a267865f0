package app.comments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import util.IntentUtil

/**
 * The header row of a comment list: the item the comments are about, or the head of a thread from
 * another share of it. Tapping the list header opens the item.
 */
class HeaderHolder(private val actions: HeaderActions, view: View) : RecyclerView.ViewHolder(view) {

    interface HeaderActions {
        fun openFeedItem(activity: FlipboardActivity, fromTopic: Boolean)
    }

    private val titleView = view as TextView
    private var feedItem: FeedItem? = null
    private var resultItem: CommentaryResult.Item? = null

    init {
        itemView.setOnClickListener {
            val activity = IntentUtil.findActivity(it.context) as? FlipboardActivity
            if (activity != null && feedItem != null) {
                actions.openFeedItem(activity, false)
            }
        }
    }

    fun bindHeader(section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.resultItem = null
        titleView.text = feedItem.title ?: section.title
    }

    fun bindThreadHeader(resultItem: CommentaryResult.Item) {
        this.feedItem = null
        this.resultItem = resultItem
        titleView.text = resultItem.item?.authorDisplayName ?: resultItem.item?.title
    }

    /** Shows the bound item again, after it changed. */
    fun refresh() {
        val item = feedItem
        val thread = resultItem
        if (item != null) {
            titleView.text = item.title ?: titleView.text
        } else if (thread != null) {
            bindThreadHeader(thread)
        }
    }
}
