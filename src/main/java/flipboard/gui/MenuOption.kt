/*
 * Pairs title and icon resource ids with an action to invoke.
 */
package flipboard.gui

import kotlin.jvm.functions.Function0
import kotlin.Unit

private class MenuOption(
    val titleRes: Int,
    val iconRes: Int,
    val optionAction: Function0<Unit>
)
