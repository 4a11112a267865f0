package flipboard.service

import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/** Reports the content of full-page ads (MRAID, custom template, storyboard) placed in a section. */
object AdContentTracker {

    /** Sends an ad display event naming the section and the ad's content item; null sends nothing. */
    fun trackAdContent(section: Section, contentItem: FeedItem?) {
        if (contentItem == null) return
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.ad)
            .set(UsageEvent.CommonEventData.section_id, section.tocRemoteId)
            .set(UsageEvent.CommonEventData.item_id, contentItem.id)
            .set(UsageEvent.CommonEventData.type, contentItem.type)
            .submit()
    }
}
