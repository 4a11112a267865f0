/*
 * Builds the header row for a community section. Binding fills the background image, title and
 * author description from the Section. It then loads the section's sidebar groups off the main
 * thread, keeps only the magazine sidebar groups, and passes the first one that has metrics to the
 * metric bar. The metric bar's click handler is set once at construction, and it routes only the
 * contributors metric to the action handler.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionItemActions
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import resources.ColorRes2
import resources.IdRes
import resources.LayoutRes
import rx.EmptyObserver
import ui.ViewUtils

/**
 * Header of a community section, showing its image, title, author description and metrics.
 */
class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionItemActions) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_community, parent, false)), ActivePageRecyclerViewWrapper.ActivePageListener {
    private val backgroundImage: FLMediaView = itemView.findViewById(IdRes.feed_header_community_background_image)
    private val titleText: TextView = itemView.findViewById(IdRes.feed_header_community_title)
    private val subtitleText: TextView = itemView.findViewById(IdRes.feed_header_community_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(IdRes.feed_header_community_metric_bar)

    init {
        // Selected and unselected metrics use the same text color, so a selected metric does not
        // stand out by color.
        metricBar.setSelectedTextColor(ViewUtils.getColor(itemView.context, ColorRes2.metric_bar_text))
        metricBar.setUnselectedTextColor(ViewUtils.getColor(itemView.context, ColorRes2.metric_bar_text))
        metricBar.setOnMetricClickListener { metricType: String ->
            val user = FlipboardManager.instance.currentUser

            // Anonymous users and every other metric type get no action. For example, tapping
            // "contributors" while signed in opens the layout, and tapping it anonymously does
            // nothing.
            if (!user.isAnonymous() && "contributors" == metricType) {
                actionHandler.openLayout()
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val backgroundImageUrl = section.getImageUrl()
        if (backgroundImageUrl != null) {
            ImageManager.create(itemView.context).loadUrl(backgroundImageUrl).intoMediaView(backgroundImage)
        } else {
            // Holders are reused, so without clearing, a section with no image would keep showing
            // the image from the section bound before it.
            backgroundImage.clearImage()
        }
        titleText.text = section.getTitle()
        ViewUtils.setTextOrGone(subtitleText, section.getMeta().authorDescription)

        // Set metrics for the metric bar
        ViewUtils.observeOnMain(ViewUtils.observeOnComputation(section.getSidebarGroups())
                .map { list: List<SidebarGroup> -> filterMagazineSidebarGroups(list) })
                .doOnNext { magazineSidebarGroups: List<SidebarGroup> -> showMetrics(magazineSidebarGroups) }
                .subscribe(EmptyObserver())
    }

    /**
     * Returns false for every metric type string it is given.
     */
    private object NeverMatchFilter : Function1<String, Boolean> {
        override fun invoke(p1: String): Boolean {
            return false
        }
    }

    /** Returns only sidebarGroups which should show in metric bar.  */
    private fun filterMagazineSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        // A group passes only if it has magazine usage type, at least one render hint of type
        // "sidebar", and a non-null items list.
        return sidebarGroups.filter {group -> group.isMagazineUsageType && group.renderHints.any {rh -> rh.type == "sidebar"} && group.items != null}
    }

    private fun showMetrics(sidebarGroups: List<SidebarGroup>) {
        // Comparing with false skips groups whose metrics are null as well as groups whose metrics
        // are empty. If no group qualifies, the metric bar keeps whatever it already showed.
        val metricSidebarGroup = sidebarGroups.firstOrNull { sidebarGroup -> sidebarGroup.metrics?.isEmpty() == false }
        if (metricSidebarGroup != null) {
            metricBar.setMetrics(metricSidebarGroup.metrics, NeverMatchFilter)
        }
    }
}
