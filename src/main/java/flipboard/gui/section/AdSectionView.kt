/*
 * Shows an Ad as a section page: the header view, if there is one, is hidden, and the page is
 * flagged as an image page.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

class AdSectionView(
    context: Context,
    group: Group,
    section: Section,
    parentSection: Section?,
    navFrom: String,
    val ad: Ad
) :
    SectionPageView(context, group, section, parentSection, null, navFrom) {
    init {
        headerView?.visibility = View.GONE
        isImagePage = true
    }

    /**
     * Left empty, so no scores are drawn on an ad page.
     */
    override fun drawScores(canvas: Canvas, textPaint: Paint) {
    }
}
