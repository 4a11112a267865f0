package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * A vertical list of boards (topics) to pick from: section headers, the boards themselves and a
 * "custom board" row. A tap on a board or the custom row reports it to the click listener.
 */
class BoardsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /** The row that offers a board of the user's own; its text uses the colour of [textColorAttr]. */
    class CustomBoardInfo(title: String, val textColorAttr: Int = 0) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /** A header above a group of boards; [isRelated] marks the header of related results. */
    class HeaderInfo(title: String, val isRelated: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /** A board found by a search; [isRelated] is set for the ones after the related header. */
    class SearchResultTopicInfo(val isRelated: Boolean) : TopicInfo()

    private val boards = ArrayList<TopicInfo>()
    private var onBoardClick: ((TopicInfo) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = BoardsAdapter()
    }

    fun setOnBoardClick(listener: (TopicInfo) -> Unit) {
        onBoardClick = listener
    }

    fun setBoards(boards: List<TopicInfo>) {
        this.boards.clear()
        this.boards.addAll(boards)
        adapter?.notifyDataSetChanged()
    }

    private class RowHolder(val textView: TextView) : ViewHolder(textView) {
        val defaultTextColors = textView.textColors
    }

    private inner class BoardsAdapter : Adapter<RowHolder>() {
        override fun getItemCount(): Int = boards.size

        override fun getItemViewType(position: Int): Int = if (boards[position] is HeaderInfo) TYPE_HEADER else TYPE_BOARD

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val textView = TextView(parent.context)
            val padding = (parent.resources.displayMetrics.density * ROW_PADDING_DP).toInt()
            textView.setPadding(padding, padding, padding, padding)
            textView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            if (viewType == TYPE_HEADER) {
                textView.setTypeface(textView.typeface, Typeface.BOLD)
            }
            return RowHolder(textView)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val board = boards[position]
            holder.textView.text = board.title
            holder.textView.setTextColor(holder.defaultTextColors)
            if (board is CustomBoardInfo && board.textColorAttr != 0) {
                val value = TypedValue()
                if (holder.textView.context.theme.resolveAttribute(board.textColorAttr, value, true)) {
                    holder.textView.setTextColor(value.data)
                }
            }
            if (board is HeaderInfo) {
                holder.textView.setOnClickListener(null)
                holder.textView.isClickable = false
            } else {
                holder.textView.setOnClickListener { onBoardClick?.invoke(board) }
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_BOARD = 1
        private const val ROW_PADDING_DP = 12
    }
}
