package ads

import app.community.CommunityGroupContributors
import app.usage.UsageEvents
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Submits usage events for section and magazine interactions.
 */
object SectionUsageTracker {
    /**
     * Track an event when the fast section switcher is tapped.
     *
     * @param section The current section
     */
    private fun trackFastSectionSwitcherTap(section: Section) {
        UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
    }

    /**
     * Tracks a tap on "edit" for a magazine.
     *
     * @param section The [Section] where the tap occurred.
     * @param navFrom The nav_from value
     * @param member The [TopicInfo]s whose remote ids are reported as the target, if any.
     */
    fun trackEditTopics(section: Section, navFrom: String, member: List<TopicInfo>? = null) {
        UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            // target_id is set only when member is non-null. Remote ids are comma-joined, for
            // example "a,b", and an empty list gives an empty string.
            member?.let { set(UsageEvent.CommonEventData.target_id, it.joinToString(",", transform = RemoteIdExtractor)) }
        }.submit()
    }

    /**
     * Tracks that the personalize sheet for a section was shown.
     *
     * @param section The section being personalized
     * @param navFrom The nav_from value
     * @param member The [TopicInfo]s whose remote ids are reported as the target, if any.
     */
    fun logShown(section: Section, navFrom: String, member: List<TopicInfo>? = null) {
        UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.enter, section).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            member?.let { set(UsageEvent.CommonEventData.target_id, it.joinToString(",", transform = RemoteIdExtractor)) }
        }.submit()
    }

    /**
     * Shows the options to edit a section (title, description, sources, delete).
     */
    fun showEditSectionMenu(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        showSectionOptions(activity, section, navMethod, navFrom)
    }

    /**
     * Shows the sheet listing the members of a section and tracks that action.
     * @param activity The Activity whose bottom sheet shows the members.
     * @param section The section whose members are displayed
     * @param navFrom The section that displayed the current section
     */
    fun showViewAllMembers(activity: FlipboardActivity, section: Section, navFrom: String) {
        activity.bottomSheetLayout.apply {
            // The sheet peeks at two-thirds of the layout height, for example 1000 px of a 1500 px
            // layout.
            setPeekSheetTranslation(height * 2f / 3f)
            showWithSheetView(CommunityGroupContributors(activity, section).contentView)
            // Dismissing the sheet shows the navigation that was hidden for it.
            addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                    closeSheet(activity, bottomSheetLayout)
                }
            })
        }
        activity.hideNavigation(false, false)
        // One call submits two events: the fast section switcher tap, then the view_all_members
        // click.
        trackFastSectionSwitcherTap(section)
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.method, "view_all_members")
            set(UsageEvent.CommonEventData.type, section.feedType)
            set(UsageEvent.CommonEventData.section_id, section.tocRemoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    private fun closeSheet(activity: FlipboardActivity, sheet: BottomSheetLayout) {
        activity.showNavigation()
    }
}
