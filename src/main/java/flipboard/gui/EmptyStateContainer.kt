package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/** A page's list with a message shown in its place while the list is empty. */
class EmptyStateContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val activePageRecyclerViewWrapper = ActivePageRecyclerViewWrapper(context)
    private val emptyMessageView = TextView(context)

    init {
        addView(activePageRecyclerViewWrapper, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        emptyMessageView.gravity = Gravity.CENTER
        emptyMessageView.visibility = View.GONE
        addView(emptyMessageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setEmptyMessage(messageRes: Int) {
        emptyMessageView.setText(messageRes)
    }

    /** Shows the empty message instead of the list when [empty]. */
    fun setEmpty(empty: Boolean) {
        emptyMessageView.visibility = if (empty) View.VISIBLE else View.GONE
        activePageRecyclerViewWrapper.visibility = if (empty) View.INVISIBLE else View.VISIBLE
    }
}
