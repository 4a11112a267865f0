/*
 * Shows a community group's contributors: a title, a description line and a tabbed pager of
 * members and experts. The constructor inflates the layout, fills the title, and derives the
 * description from the section's filtered sidebar groups on the main thread. If the section has a
 * join target, it then requests the first page of members and of experts, 50 at a time. Each
 * response hands its contributors to the adapter and stores the returned page key. Bottom-reached
 * listeners use that key to fetch the next page, and an AtomicBoolean per list keeps only one
 * request per list running at a time.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.R
import util.bindTo
import rx.EmptyObserver
import util.StringFormatter
import util.observeOnComputation
import util.observeOnMain
import util.subscribeOnIo
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicBoolean

class CommunityGroupContributors(private val activity: FlipboardActivity, private val section: Section) {
    /**
     * Page keys returned by the last response; while null after a load, no further pages are
     * requested.
     */
    private var membersPageKey: String? = null
    private var expertsPageKey: String? = null
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null)
    private val titleView: TextView = contentView.findViewById(R.id.community_group_contributors_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.community_group_contributors_description)
    private val tabLayout: TabLayout = contentView.findViewById(R.id.community_group_contributors_tab)
    private val viewPager: GroupMemberViewPager = contentView.findViewById(R.id.community_group_contributors_view_pager)
    private val adapter = GroupPagerAdapter(activity, section)

    private val loadingMembers = AtomicBoolean(false)
    private val loadingExperts = AtomicBoolean(false)

    init {
        // On tablets, swiping between the members and experts tabs is turned off.
        viewPager.disableSwipe = FlipboardManager.instance.isTablet
        titleView.text = section.title
        // Only groups with usage type "magazines", a "sidebar" render hint and non-null items are
        // kept; the filtering runs on the computation scheduler before the view is touched on
        // main.
        section.getSidebarGroups()
            .observeOnComputation()
            .map { groups: List<SidebarGroup> ->
                groups.filter { sidebarGroup: SidebarGroup ->
                    sidebarGroup.usageType == "magazines" && sidebarGroup.renderHints.any { it.type == "sidebar" } && sidebarGroup.items != null
                }
            }
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext { groups: List<SidebarGroup> ->
                val metric = groups.firstOrNull { it.metrics != null }?.metrics?.find { it.type == "contributors" }
                // A missing metric gives 0, which leaves only the author description; with a count
                // of 12, the formatted contributor stat and the separator come before it.
                val contributorCount = metric?.value ?: 0
                val description = StringBuilder().apply {
                    if (contributorCount > 0) {
                        StringFormatter.format(activity.resources.getString(R.string.community_group_stat_contributors), contributorCount).let {
                            append(it)
                            append(activity.resources.getString(R.string.attribution_inline_activity_separator))
                        }
                    }
                    append(section.meta.authorDescription)
                }
                descriptionView.text = description
            }
            .subscribe(EmptyObserver())
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        // Without a join target, nothing is loaded and no paging listeners are attached.
        section.meta.joinTarget?.let { joinTarget ->
            loadMembers(joinTarget, membersPageKey)
            loadExperts(joinTarget, expertsPageKey)

            // The page key is read when the listener fires, not when it is set, so each
            // scroll-to-bottom uses the key from the most recent response.
            adapter.setMembersBottomReachedListener {
                if (membersPageKey != null) {
                    loadMembers(joinTarget, membersPageKey)
                }
            }
            adapter.setExpertsBottomReachedListener {
                if (expertsPageKey != null) {
                    loadExperts(joinTarget, expertsPageKey)
                }
            }
        }
    }

    private fun loadExperts(joinTarget: String, pageKey: String?) {
        // A trigger that arrives while a request is in flight is dropped, not queued.
        if (loadingExperts.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.client.getCommunityGroupExperts(joinTarget, 50, pageKey)
                .subscribeOnIo().bindTo(contentView).observeOnMain()
                .doOnNext { contributorsResult: ContributorsResponse ->
                    adapter.setExperts(contributorsResult.contributors)
                    // Stored for the next bottom-reached call; a null key ends paging for experts.
                    expertsPageKey = contributorsResult.pageKey
                }
                .doFinally {
                    // RxJava's doFinally runs on completion, error or disposal, so a failed
                    // request does not leave the flag stuck and block later loads.
                    loadingExperts.set(false)
                }
                .subscribe(EmptyObserver())
        }
    }

    private fun loadMembers(joinTarget: String, pageKey: String?) {
        if (loadingMembers.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.client.getCommunityGroupMembers(joinTarget, 50, pageKey)
                .subscribeOnIo().bindTo(contentView).observeOnMain()
                .doOnNext { contributorsResult: ContributorsResponse ->
                    adapter.setMembers(contributorsResult.contributors)
                    membersPageKey = contributorsResult.pageKey
                }.doFinally {
                    loadingMembers.set(false)
                }
                .subscribe(EmptyObserver())
        }
    }
}
