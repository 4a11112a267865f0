package usage

import app.usage.UsageEvents
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageHelper {
    /** The usage event of an action on [item] in [section], with the [service] it went to as target. */
    @JvmStatic
    fun getCommonItemPropertyEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem,
        service: String?
    ): UsageEvent = UsageEvents.createItemEvent(category, action, section, item, service)
}

object UsageEventFactory {
    /** The usage event of an action on [section]. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvents.createSectionEvent(category, action, section)
}
