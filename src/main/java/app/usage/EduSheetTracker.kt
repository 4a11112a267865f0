/*
 * Reports when a slide-up education sheet opens and closes, and submits each event at once. Both
 * events carry the same type, display style and item type, so an enter and its exit can be
 * matched.
 */
package app.usage

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.DisplayStyle
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.ItemType
import flipboard.toolbox.usage.UsageEvent.TargetId

object EduSheetTracker {
    fun logEduEnter(itemType: ItemType) {
        UsageEvent.create(EventAction.enter, EventCategory.user_comm).run {
            set(CommonEventData.type, EventDataType.edu)
            set(CommonEventData.display_style, DisplayStyle.slide_up_sheet)
            set(CommonEventData.item_type, itemType)
            submit()
        }
    }

    fun logEduExit(itemType: ItemType, accepted: Boolean) {
        UsageEvent.create(EventAction.exit, EventCategory.user_comm).run {
            set(CommonEventData.type, EventDataType.edu)
            set(CommonEventData.display_style, DisplayStyle.slide_up_sheet)
            set(CommonEventData.item_type, itemType)
            // A declined sheet leaves target_id unset, so only an accepted exit carries a target.
            if (accepted) set(CommonEventData.target_id, TargetId.accept)
            submit()
        }
    }
}
