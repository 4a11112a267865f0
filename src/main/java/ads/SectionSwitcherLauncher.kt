package ads

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.Section

/**
 * Opens the section switcher of a section the user manages, where its sources are listed and
 * edited.
 */
object SectionSwitcherLauncher {
    fun open(activity: FlipboardActivity, section: Section, navFrom: String) {
        FastSectionSwitcher(activity, section, navFrom = navFrom).show()
    }
}
