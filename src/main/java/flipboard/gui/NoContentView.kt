package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * Stands in for a section's items while it has none: a spinner while the section loads, then a
 * short "no results" message.
 */
class NoContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ItemView {

    private val busyView = FLBusyView(context)
    private val messageView = TextView(context)
    private var section: Section? = null

    init {
        addView(busyView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        messageView.gravity = Gravity.CENTER
        messageView.setText(R.string.no_results)
        addView(messageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setLoading(false)
    }

    fun setSection(section: Section?) {
        this.section = section
    }

    override fun getView(): View = this

    /** It stands for no item. */
    override fun getItem(): FeedItem? = null

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        setSection(section)
    }

    /** Shows the spinner while [loading], the message otherwise. */
    fun setLoading(loading: Boolean) {
        busyView.visibility = if (loading) View.VISIBLE else View.GONE
        messageView.visibility = if (loading) View.GONE else View.VISIBLE
    }
}
