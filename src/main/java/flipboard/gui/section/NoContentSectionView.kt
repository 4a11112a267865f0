/*
 * Shows a section page that has no content by hosting a single NoContentView inside a placeholder
 * LOADING group. The group is built from the first section page template and a synthetic item.
 * showLoading and hideLoading switch the view's loading state on the UI thread. Score drawing and
 * hold callbacks do nothing.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import extensions.resolveColor
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.ColorRes
import res.LayoutRes

/**
 * Needs at least one loaded section page template. hideHeader is set on the placeholder group
 * before the superclass receives it.
 */
class NoContentSectionView(context: Context, section: Section, navSection: Section?, navFrom: String, hideHeader: Boolean = false) :
        SectionPageView(context, Group(
                null,
                FlipboardManager.instance.sectionPageTemplates[0],
                FeedItem("synthetic-client-unknown-item-type"),
                Group.PageType.LOADING
        ).apply { this.hideHeader = hideHeader }, section, navSection, null, navFrom) {
    private lateinit var noContentView: NoContentView

    init {
        setBackgroundColor(context.resolveColor(ColorRes.background))

        noContentView = View.inflate(context, LayoutRes.noContentView, null) as NoContentView
        noContentView.setSection(section)
        addItemViewHolder(noContentView)
    }

    fun showLoading() {
        // Posting to the UI thread lets these be called from any thread.
        FlipboardManager.instance.runOnUiThread {
            noContentView.setLoading(true)
        }
    }

    fun hideLoading() {
        FlipboardManager.instance.runOnUiThread {
            noContentView.setLoading(false)
        }
    }

    fun isListExpansionEnabled(): Boolean = false

    protected override fun drawScores(canvas: Canvas, textPaint: Paint) {}

    override fun onHoldStarted() {}

    override fun onHoldEnded(l: Long) {}
}
