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

    /**
     * Opens the list of magazines of the profile [section]'s user; nothing happens when the
     * section has no user. The list's id is the percent-encoded path "list/magazines/USERID".
     */
    @JvmStatic
    fun openMagazines(context: Context, section: Section, navFrom: String) {
        val userId = section.userId ?: return
        SectionNavigator.fromSectionId("flipboard/list%2Fmagazines%2F$userId").openSection(context, navFrom)
    }

    /** Opens the list of favorites of the user [userId]; nothing happens without a user. */
    @JvmStatic
    fun openFavorites(context: Context, userId: String?, navFrom: String) {
        if (userId == null) return
        SectionNavigator.fromSectionId("flipboard/list%2Ffavorites%2F$userId").openSection(context, navFrom)
    }

    /** Opens the magazine's section. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionNavigator.fromSectionId(magazine.remoteid, title = magazine.title, service = magazine.service ?: "flipboard")
            .openSection(context, navFrom)
    }
}
