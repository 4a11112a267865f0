/*
 * Records a tap on magazine creation as a usage event. The event is tagged with the section,
 * target and origin, plus the current user's magazine count, and is then submitted.
 */
package ads

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object MagazineUsageTracker {
    fun logMagazineCreateTap(sectionId: String?, targetId: String?, navFrom: String?) {
        val usage = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usage.set(UsageEvent.CommonEventData.section_id, sectionId)
        usage.set(UsageEvent.CommonEventData.target_id, targetId)
        // The count is read from the current user at the moment this is called.
        usage.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.magazines.size)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }
}
