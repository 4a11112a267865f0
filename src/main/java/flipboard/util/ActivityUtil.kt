package flipboard.util

import android.content.Context
import flipboard.gui.section.SectionNavigator
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * Opens sections from places that have only an id, a section or a magazine at hand.
 */
object ActivityUtil {
    /** Opens the section with that remote id, creating it for the user if needed. */
    @JvmStatic
    fun openSectionByRemoteId(context: Context, remoteId: String, navFrom: String) {
        SectionNavigator.fromSectionId(remoteId).openSection(context, navFrom)
    }

    /** Opens the section; a section the user does not have yet is added first. */
    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String) {
        SectionNavigator.fromSection(section).openSection(context, navFrom)
    }

    /** Opens the magazine's section. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionNavigator.fromSectionId(magazine.remoteid, title = magazine.title, service = magazine.service ?: "flipboard")
            .openSection(context, navFrom)
    }
}
