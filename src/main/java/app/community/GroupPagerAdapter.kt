package app.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section
import app.feed.activity
import uh.StringRes

/**
 * [PagerAdapter] implementation showing a community's members and experts
 * @param activity A [FlipboardActivity] to provide styles to embedded [androidx.recyclerview.widget.RecyclerView]s
 * @param section The [Section] for which a list of contributors is to be displayed
 */
class GroupPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {
    /**
     * A [RecyclerView.Adapter] implementation representing the community's members (non-experts)
     */
    private val membersAdapter = CommentaryAdapter(activity, "members", section)

    /**
     * A [RecyclerView.Adapter] implementation representing the community's experts
     */
    private val expertsAdapter = CommentaryAdapter(activity, "experts", section)

    /**
     * This appends rather than replaces, so passing the same list twice shows its rows twice.
     */
    fun setMembers(groupMembers: List<Commentary>) {
        membersAdapter.appendContributors(groupMembers)
    }

    fun setExperts(groupExperts: List<Commentary>) {
        expertsAdapter.appendContributors(groupExperts)
    }

    /**
     * Runs whenever the last expert row is bound.
     */
    fun setExpertsBottomReachedListener(expertsBottomReachedListener: () -> Unit) {
        expertsAdapter.setBottomReachedListener(expertsBottomReachedListener)
    }

    fun setMembersBottomReachedListener(membersBottomReachedListener: () -> Unit) {
        membersAdapter.setBottomReachedListener(membersBottomReachedListener)
    }

    override fun getCount(): Int {
        // Fixed layout: page 0 is members and page 1 is experts.
        return 2
    }

    /**
     * Each page object is its RecyclerView itself, as returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, any: Any) = view == any

    /**
     * A [RecyclerView] representing the community's roster of [Commentary]s
     */
    private val membersView = RecyclerView(activity).apply {
        // "activity" here is the view's own activity
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        this.layoutManager = layoutManager
        // membersAdapter is declared above, so it is already initialized here. Moving this
        // property above it would attach an unset adapter.
        adapter = membersAdapter
    }

    /**
     * A [RecyclerView] representing the community's experts as [Commentary]s
     */
    private val expertsView = RecyclerView(activity).apply {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        this.layoutManager = layoutManager
        adapter = expertsAdapter
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Any position other than 0 maps to experts. Both views are created once and reused, so
        // each must be removed in destroyItem before it is added again.
        val page = if (position == 0) membersView else expertsView
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            // Titles follow the same 0/else mapping as instantiateItem.
            activity.resources.getString(StringRes.community_group_all_members)
        } else {
            activity.resources.getString(StringRes.community_group_experts)
        }
    }

    companion object
}
