package app.feed.packages

import flipboard.model.ValidSectionLink
import flipboard.service.Section

/**
 * Package item for a topic feed header: the topic's section and the list of
 * valid section links that this topic contains.
 */
internal class TopicHeaderItem(
        val section: Section,
        val links: List<ValidSectionLink>
) : PackageItem(PackageAdapter.Companion.ViewType.FEED_HEADER_TOPIC, false, false, false), PackageMarker
