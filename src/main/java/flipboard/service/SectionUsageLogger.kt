package flipboard.service

import flipboard.gui.section.Group
import flipboard.util.Logger

/** Debug log of the pages a reader flips to in a section. */
object SectionUsageLogger {

    private val log: Logger = Logger.create("section_usage")

    /** Logs the page number, its type and the ids of its items; a page outside [groupedItems] logs nothing. */
    fun log(page: Int, groupedItems: List<Group>) {
        val group = groupedItems.getOrNull(page) ?: return
        log.debug { "page $page (${group.pageType}): ${group.items.joinToString { it.id ?: "?" }}" }
    }
}
