package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** An item's comments: a title (such as the comment count) over the list of comments. */
class CommentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    val recyclerView = RecyclerView(context)

    init {
        orientation = VERTICAL
        titleView.visibility = View.GONE
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        recyclerView.layoutManager = LinearLayoutManager(context)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** Redraws the list after its rows changed; a non-null [title] replaces the title. */
    fun refresh(title: String?) {
        if (title != null) {
            titleView.text = title
            titleView.visibility = View.VISIBLE
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
