package actions

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionOptions {
    /** The options sheet of [section] (edit, delete, follow...), as its overflow menu shows it. */
    @JvmStatic
    fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
        ads.showSectionOptions(activity, section, navMethod, navFrom)
}
