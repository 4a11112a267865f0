package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Builds the pages ([Group]s) of a section: picks the template that lays out the next items best
 * and makes the special pages (loading, no content, ads, follow cards).
 */
object PageGroupFactory {

    /** The one-item template of this screen. */
    fun defaultTemplate(): SectionPageTemplate {
        val templates = FlipboardManager.instance.sectionPageTemplates
        return templates.firstOrNull { it.numberOfItems == 1 } ?: templates.first()
    }

    fun numberedTemplate(): SectionPageTemplate = SectionPageTemplateKeys.numberedTemplate

    fun loadingGroup(): Group = Group(null, defaultTemplate(), FeedItem("synthetic-client-loading"), Group.PageType.LOADING)

    fun noContentGroup(): Group = Group(null, defaultTemplate(), FeedItem("synthetic-client-no-content"), Group.PageType.NO_CONTENT)

    /** A page for a placed full-page ad. */
    fun createAdGroup(section: Section, placedAd: AdManager.PlacedAd): Group {
        return Group(section, defaultTemplate(), placedAd)
    }

    /** A page of its own for the companion of an ad. */
    fun createCompanionAdGroup(section: Section, item: FeedItem): Group =
        Group(section, defaultTemplate(), item, Group.PageType.REGULAR)

    /**
     * A page with one follow card suggesting [items] (topics or magazines, per [feedType]) to
     * follow. The card's usage type goes with the item's usage data.
     */
    fun createFollowCardGroup(section: Section, feedType: String, items: List<FeedItem>, pageIndex: Int, usageType: String): Group {
        val card = FeedItem("follow_discovery").apply {
            id = "synthetic-follow-$feedType-$pageIndex"
            this.feedType = feedType
            this.items = items
            additionalUsage = mutableMapOf<String, Any>("usage_type" to usageType)
        }
        return Group(section, defaultTemplate(), card, Group.PageType.REGULAR)
    }

    /**
     * Pages for the children of a group item, each carrying the group as its franchise. The
     * children point back at the group item.
     */
    fun createGroupsForGroupItem(section: Section, groupItem: FeedItem, precedingGroups: List<Group>, width: Int, height: Int): List<Group> {
        val children = groupItem.items.orEmpty()
        children.forEach { it.parentGroup = groupItem }
        val meta = Group.FranchiseMeta(groupItem.title, groupItem)
        val groups = mutableListOf<Group>()
        var remaining = children
        while (remaining.isNotEmpty()) {
            val (group, used) = createNextGroup(section, remaining, precedingGroups + groups, ArrayList(), width, height, false)
            if (group == null || used.isEmpty()) {
                break
            }
            group.franchiseMeta = meta
            groups += group
            remaining = remaining - used.toSet()
        }
        return groups
    }

    /**
     * Lays out the next page from the start of [items] on a page of width x height pixels. Items
     * that need a page of their own get one; otherwise every template that the leading shareable
     * items can fill is scored, and the best one wins. The template of the page before is avoided
     * when another one scores as well, and [excludedTemplates] are never used. Returns the page (null
     * when there is nothing to lay out) and the items placed on it.
     */
    fun createNextGroup(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        excludedTemplates: List<SectionPageTemplate>,
        width: Int,
        height: Int,
        landscape: Boolean,
    ): Pair<Group?, List<FeedItem>> {
        val first = items.firstOrNull() ?: return Pair(null, emptyList())
        if (width <= 0 || height <= 0) {
            return Pair(null, emptyList())
        }
        if (needsOwnPage(first)) {
            val template = when {
                first.isVideo && first.h264URL != null -> SectionPageTemplateKeys.videoTemplate
                first.isSponsoredStoryboard -> SectionPageTemplateKeys.sponsoredStoryboardTemplate
                else -> defaultTemplate()
            }
            return Pair(Group(section, template, first, Group.PageType.REGULAR), listOf(first))
        }
        val shareable = items.takeWhile { !needsOwnPage(it) }
        val candidates = when {
            section.meta.numbered -> listOf(numberedTemplate())
            else -> SectionTemplatePicker.forcedTemplate?.let { listOf(it) } ?: FlipboardManager.instance.sectionPageTemplates
        }.filter { it.numberOfItems <= shareable.size && it !in excludedTemplates }

        val previousTemplate = precedingGroups.lastOrNull()?.template
        var bestTemplate: SectionPageTemplate? = null
        var bestItems: List<FeedItem> = emptyList()
        var bestScore = Int.MIN_VALUE
        for (template in candidates) {
            val pageItems = Group.arrangeItems(section, template, shareable.take(template.numberOfItems), width, height, landscape)
            var score = Group.averageScore(Group.scoreLayout(section, template, pageItems, width, height, landscape), pageItems.size)
            // Variety: the same template twice in a row counts a little less
            if (template === previousTemplate) {
                score -= 5
            }
            // Fuller pages mean fewer flips: a small bonus per item
            score += template.numberOfItems * 2
            if (score > bestScore) {
                bestScore = score
                bestTemplate = template
                bestItems = pageItems
            }
        }
        val template = bestTemplate ?: return Pair(Group(section, defaultTemplate(), first, Group.PageType.REGULAR), listOf(first))
        return Pair(Group(section, template, bestItems, null, false, width, height, landscape), bestItems)
    }

    /** Items that are never laid out next to other items. */
    private fun needsOwnPage(item: FeedItem): Boolean =
        item.isGroup || item.isStoryBoard || item.isMraidFullBleed || item.isStoryboardSection || item.isSponsoredStoryboard ||
            item.isSectionCover || item.isDfpCustomTemplateAd || item.isVideoAd || item.isRateMe || item.isRoundUp ||
            item.isType("follow_discovery") || item.isType("pagebox") || item.isType("list") ||
            (item.isVideo && item.h264URL != null)
}
