/*
 * Holds a list entry's title, optional subtitle and click action.
 */
package flipboard.gui.section

class ActionItem(val title: String?, val subtitle: String? = null, val doAction: () -> Unit = {}) : SectionItemBase(0)
