/*
 * Binds a profile feed header: ProfileHeaderView shows the section and a MetricBar shows up to
 * four sidebar metrics. Clicks on the followers count and on any metric both go to
 * actionHandler.onMetricSelected, the followers click passing "follower". Metrics arrive
 * asynchronously from section.getSidebarGroups, and the subscription is tied to itemView through
 * bindToView.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.service.Section
import helpers.Format
import observers.EmptyObserver
import app.feed.SectionItemActions
import app.feed.bindToView
import uh.R

/**
 * Profile header with follower count and metric selection bar.
 *
 * Follower clicks & metric selection notify [SectionItemActions].
 */
class ProfileHeaderViewHolder(
        parent: ViewGroup,
        private val actionHandler: SectionItemActions
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)), ActivePageRecyclerViewWrapper.HeaderViewHolder {
    private val profileHeaderView: ProfileHeaderView = itemView.findViewById(R.id.feed_header_profile_header)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_profile_metric_bar)

    init {
        profileHeaderView.setOnFollowersClickListener { actionHandler.onMetricSelected("follower") }
        metricBar.setOnMetricClickListener { actionHandler.onMetricSelected(it) }
    }

    /**
     * A placeholder metric is added on each bind and removed only when a group with metrics
     * arrives.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        profileHeaderView.bind(section)

        // Placeholder until the sidebar metrics are loaded.
        metricBar.addMetric(Metric("placeholder", "", 0, ""))
        // Uses the first group that has metrics. The follower metric goes to the header count and
        // is left out of the bar. The sequence is lazy, so the filter and its follower update run
        // only until four metrics are kept.
        val metricsObservable = section.getSidebarGroups().doOnNext { groups ->
            groups.firstOrNull { it.metrics != null }?.metrics?.asSequence()?.filterNot { metric ->
                val isFollowersMetric = metric.type == "follower"
                if (isFollowersMetric) {
                    profileHeaderView.setFollowersCount(Format.format(itemView.resources.getString(R.string.follower_header_view_placeholder_format), metric.value))
                }
                isFollowersMetric
            }?.take(4)?.toList()?.let { metrics ->
                metricBar.removeMetric("placeholder")
                metricBar.setMetrics(metrics, ArticlesTypeFilter)
                // Select the "articles" metric.
                metricBar.selectedMetric = "articles"
            }
        }
        metricsObservable.bindToView(itemView).subscribe(EmptyObserver())
    }

    /**
     * Predicate passed to setMetrics that is true only for the "articles" type.
     */
    private object ArticlesTypeFilter : (String) -> Boolean {
        override operator fun invoke(type: String) = "articles" == type
    }
}
