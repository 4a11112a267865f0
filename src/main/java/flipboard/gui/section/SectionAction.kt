/*
 * Holds an action's name, optional label, position and callback to run.
 */
package flipboard.gui.section

class SectionAction(
    val actionName: String, val label: String?, val position: Int, val doAction: () -> Unit,
) :
    SectionItemBase(1)
