package holders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentaryHandler
import app.comments.HiddenCommentOverflowItem
import flipboard.gui.section.SectionNavigator
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section
import res.R
import util.IntentUtil

/** "N comments", or "1 comment". */
private fun commentCountText(context: Context, count: Int): String =
    if (count == 1) {
        context.getString(R.string.comment_indicator_singular)
    } else {
        context.getString(R.string.comment_indicator_count, count.toString())
    }

/** The row standing for the threads left out of a collapsed list; a tap shows them all. */
class ThreadOverflowHolder(private val actions: ThreadOverflowActions, view: View) : RecyclerView.ViewHolder(view) {

    interface ThreadOverflowActions {
        fun expandThread()
    }

    private val textView = view as TextView

    init {
        itemView.setOnClickListener { actions.expandThread() }
    }

    fun bind(count: Int) {
        textView.text = commentCountText(itemView.context, count)
    }
}

/**
 * The row standing for the comments of a thread not loaded yet; a tap asks for them. The row
 * itself is the loading view: it stays while they load and goes once they are in.
 */
class CommentOverflowHolder(private val actions: OverflowActions, view: View) : RecyclerView.ViewHolder(view) {

    interface OverflowActions {
        fun loadCommentOverflow(commentOverflowHolder: CommentOverflowHolder)
    }

    private val textView = view as TextView
    val loadingView: View = view
    var resultItem: CommentaryResult.Item? = null
        private set

    init {
        itemView.setOnClickListener { actions.loadCommentOverflow(this) }
    }

    /** Binds the thread of [resultItem], of which [count] comments are not loaded. */
    fun bind(resultItem: CommentaryResult.Item, count: Int) {
        this.resultItem = resultItem
        textView.text = commentCountText(itemView.context, count)
    }
}

/** The row standing for the hidden comments of a thread; a tap shows them. */
class HiddenCommentOverflowHolder(private val actions: HiddenOverflowActions, view: View) : RecyclerView.ViewHolder(view) {

    interface HiddenOverflowActions {
        fun showHiddenComments(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    private val textView = view as TextView
    private var item: HiddenCommentOverflowItem? = null

    init {
        itemView.setOnClickListener { item?.let { actions.showHiddenComments(it) } }
    }

    fun bind(item: HiddenCommentOverflowItem) {
        this.item = item
        textView.text = commentCountText(itemView.context, item.comments.size)
    }

    companion object {
        @JvmField
        val layout: Int = R.layout.commentary_viewholder_comment_overflow
    }
}

/** The button that starts a reply to the thread: it puts the cursor in the comment field. */
class ReplyButtonHolder(private val context: Context, view: View) : RecyclerView.ViewHolder(view) {

    private val textView = view as TextView
    private var commentaryHandler: CommentaryHandler? = null

    init {
        textView.setText(R.string.reply)
        itemView.setOnClickListener {
            val field = commentaryHandler?.mentionEditText ?: return@setOnClickListener
            IntentUtil.showKeyboard(context, field, 0)
        }
    }

    /**
     * Binds the reply button of the thread of [feedItem] ([commentCount] comments; [isLocal] for a
     * thread from another share of the item); the comment field is [commentaryHandler]'s.
     */
    @Suppress("UNUSED_PARAMETER")
    fun bind(feedItem: FeedItem, commentaryHandler: CommentaryHandler, commentCount: Int, isLocal: Boolean) {
        this.commentaryHandler = commentaryHandler
    }
}

/** The magazines the item was shared into, in a row; a tap opens one. */
class MagazinesHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val list = view as RecyclerView
    private val adapter = MagazineAdapter()

    init {
        list.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        list.adapter = adapter
    }

    /** Binds the [magazines] that [item] of [section] went into. */
    @Suppress("UNUSED_PARAMETER")
    fun bind(magazines: List<Magazine>, section: Section, item: FeedItem) {
        adapter.magazines = magazines
        adapter.notifyDataSetChanged()
    }

    private class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var magazines: List<Magazine> = emptyList()

        override fun getItemCount(): Int = magazines.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val padding = (12 * parent.resources.displayMetrics.density).toInt()
            val textView = TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }
            return object : RecyclerView.ViewHolder(textView) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val magazine = magazines[position]
            val textView = holder.itemView as TextView
            textView.text = magazine.title
            textView.setOnClickListener {
                val remoteId = magazine.remoteid ?: return@setOnClickListener
                SectionNavigator.fromSectionId(remoteId, "magazine", magazine.title).openSection(it.context, "comments")
            }
        }
    }
}
