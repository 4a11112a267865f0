/*
 * Builds a dialog whose window title is turned off and replaced by a TextView drawn at the top of
 * a vertical container, with any content placed below it. setTitle and setShowTitleBar both end in
 * updateTitleBar, so the bar shows only while it is allowed and the title is non-empty.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog

/**
 * The app's dialog. It draws its own title bar above the content (the dialog's title), which can
 * be hidden with [setShowTitleBar].
 */
open class FlipboardDialog(context: Context) : AppCompatDialog(context) {

    private val container = LinearLayout(context)
    private val titleBar = TextView(context)
    private var showTitleBar = true

    init {
        // Window features must be requested before any content is set, so this comes before
        // super.setContentView below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        container.orientation = LinearLayout.VERTICAL
        // For example, a density of 2.0 gives 32 px of padding.
        val padding = (context.resources.displayMetrics.density * TITLE_PADDING_DP).toInt()
        titleBar.setPadding(padding, padding, padding, padding)
        titleBar.visibility = View.GONE
        container.addView(titleBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        super.setContentView(container)
    }

    override fun setContentView(view: View) {
        // Child 0 is always the title bar; dropping every later child makes a repeated call
        // replace the old content instead of stacking it.
        while (container.childCount > 1) container.removeViewAt(1)
        container.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        titleBar.text = title
        updateTitleBar()
    }

    fun setShowTitleBar(show: Boolean) {
        showTitleBar = show
        updateTitleBar()
    }

    private fun updateTitleBar() {
        // A null or empty title keeps the bar GONE even when showTitleBar is true.
        titleBar.visibility = if (showTitleBar && !titleBar.text.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TITLE_PADDING_DP = 16
    }
}
