/*
 * Stacks a header line above one wrapped item view. bind writes the header from the activity item,
 * then passes the item it refers to (or the item itself) on to the child. Nothing shows below the
 * header unless setChildView was called first.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An activity item (someone acted on an item): a line saying who did what, above the view of the
 * item acted on.
 */
class ActivityItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ItemView {

    private val headerView = FLTextView(context)
    private var childView: ItemView? = null
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        // 12 dp padding at the sides, half that at top and bottom.
        val padding = (12 * resources.displayMetrics.density).toInt()
        headerView.setPadding(padding, padding / 2, padding, padding / 2)
        headerView.maxLines = 2
        addView(headerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** The view of the item acted on; it takes the space below the header. */
    fun setChildView(child: ItemView) {
        // Removes the previous child's view first, so only one child ever sits under the header.
        childView?.let { removeView(it.getView()) }
        childView = child
        // Height 0 with weight 1 lets the child fill whatever space the header leaves.
        addView(child.getView(), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        // The item is stored even when null, so getItem then returns null, while the header and
        // child keep what they showed.
        item ?: return
        val actor = item.authorSectionLink?.title ?: item.authorDisplayName
        // Joins the non-blank parts with a space: actor A and text T give "A T". If both are
        // missing or blank, the header is empty and hidden.
        val header = listOfNotNull(actor, item.plainText ?: item.title).filter { it.isNotBlank() }.joinToString(" ")
        headerView.text = header
        headerView.visibility = if (header.isEmpty()) View.GONE else View.VISIBLE
        val acted = item.refersTo ?: item
        childView?.bind(parentSection, section, acted)
    }

    override fun setClickListener(index: Int, listener: View.OnClickListener) {
        // Click targets belong to the child; with no child set, the listener is dropped.
        childView?.setClickListener(index, listener)
    }
}
