/*
 * Adds section-related entries to a popup menu wrapper. showSectionActionSheet adds either an edit
 * entry or an add-to-home entry, depending on the section. showEditSectionIfOwner adds a magazine
 * settings entry only when the current user authored the section's magazine. In every handler,
 * onSelect runs before the follow-up screen opens.
 */
package ads

import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter

fun PopupMenuWrapper.showSectionActionSheet(activity: FlipboardActivity, section: Section,
                                                           navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // Boards without a root topic get an edit entry, titled by formatting the section title into a
    // string resource. Every other section gets the add-to-home entry instead.
    if (section.isBoardWithNoRootTopic) {
        val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), section.title)
        addTitledItem(title) {
            onSelect()
            SectionActions.showSectionOptions(activity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.add_to_home_label, handler = {
            onSelect()
            TopicCustomizeSheet.show(activity, section, navMethod, navFrom = navFrom) {
                // The customize sheet hands its callback a Boolean. Only true goes on to the
                // add-to-home dialog; false ends the flow there.
                if (it) {
                    AddToHomeDialog.showAddToHomeDialog(activity, section , navFrom = navFrom)
                }
            }
        })
    }
}

fun PopupMenuWrapper.showEditSectionIfOwner(activity: FlipboardActivity, section: Section,
                                                           navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // If no magazine of the current user matches the section's magazineTarget, the chain stops at
    // null and no entry is added.
    FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.let {
        // Ownership is decided by comparing user ids; on a mismatch the menu is left unchanged.
        if (FlipboardManager.instance.currentUser.userid == it.author.userid) {
            val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), section.title)
            addTitledItem(title) {
                onSelect()
                MagazineActions.showMagazineSettingsMenu(activity, section, it, navMethod, navFrom)
            }
        }
    }
}
