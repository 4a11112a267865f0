package app.community

import ads.SectionUsageTracker
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import util.getAttrColor
import util.observeOnComputation
import util.observeOnMain
import util.setTextOrGone
import app.feed.activity
import uh.ColorRes
import uh.DimenRes
import uh.IdRes
import uh.LayoutRes

/**
 * A view displaying information about a community
 * @param context A [Context] in which this view is being displayed
 */
class SectionHeaderView(context: Context) : FrameLayout(context) {
    /**
     * A view displaying the community's title
     */
    private val titleTextView by bindView<TextView>(this, IdRes.header_title)

    /**
     * A view displaying the community's subtitle
     */
    private val subtitleTextView by bindView<TextView>(this, IdRes.header_subtitle)

    /**
     * A view displaying an image to be displayed in the background of the header
     */
    private val backgroundImageView by bindView<FLMediaView>(this, IdRes.header_background_image)

    /**
     * A view displaying information to inform the user of statistics about the group
     */
    private val metricBar by bindView<MetricBar>(this, IdRes.header_metric_bar)

    init {
        // The layout must be inflated into this view before titleTextView is read just below.
        LayoutInflater.from(context).inflate(LayoutRes.section_header, this)
        // The cast assumes the title's parent in the layout supplies margin layout params.
        val layoutParams = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
        // Only tablets get the extra top margin; phones are set to zero.
        layoutParams.topMargin = if (FlipboardManager.instance.isTablet) resources.getDimensionPixelOffset(DimenRes.header_top_margin) else 0

        // Selected and unselected text share one color, so the metric bar shows no selection
        // state.
        metricBar.setSelectedTextColor(context.getAttrColor(ColorRes.default_color))
        metricBar.setUnselectedTextColor(context.getAttrColor(ColorRes.default_color))
    }

    /**
     * A group is kept only if all three conditions hold. A group with no render hints is always
     * dropped.
     */
    private fun filterMagazineGroups(list: List<SidebarGroup>): List<SidebarGroup> {
        return list.filter { sidebarGroup ->
            sidebarGroup.usageType == "magazines" && sidebarGroup.renderHints.any { renderHint -> renderHint.type == "sidebar" } && sidebarGroup.items != null
        }
    }

    private fun SectionHeaderView.updateMetrics(
        it: List<SidebarGroup>
    ) {
        // Only the first group with non-empty metrics is shown. A null metrics list counts as
        // empty. If no group matches, the bar keeps its current metrics.
        it.firstOrNull { sidebarGroup -> sidebarGroup.metrics?.isNotEmpty() == true }?.let {
            metricBar.setMetrics(it.metrics) { false }
        }
    }

    /**
     * Populates the header view with the information of the supplied group
     * @param section The [Section] for which the header view is to display information
     */
    fun bindSection(section: Section) {
        titleTextView.setTextOrGone(section.title)
        subtitleTextView.setTextOrGone(section.meta.authorDescription)
        // Without an image URL the background image is left unchanged.
        section.getImageUrl()?.let {
            ImageManager.with(context).load(it)
                .into(backgroundImageView)
        }

        // Filtering runs on the computation thread, and the metric update is moved to the main
        // thread because it touches views. Each call to bindSection subscribes again.
        section.getSidebarGroups().observeOnComputation().map {
            filterMagazineGroups(it)
        }.observeOnMain().doOnNext { magazines ->
            updateMetrics(magazines)

        }.subscribe()

        metricBar.setOnMetricClickListener {
            // Only signed-in users get a response, and only when they tap the "contributors"
            // metric; other metrics are ignored.
            if (!FlipboardManager.instance.currentUser.isAnonymous() && "contributors" == it) {
                SectionUsageTracker.showViewAllMembers(activity, section, "layout")
            }
        }
    }
}
