package flipboard.gui

import dl.a_2
import tk.z_2

/**
 * This holds the title and icon resource ids together with the option's action.
 */
private class MenuOption(
    val titleRes: Int,
    val iconRes: Int,
    val optionAction: a_2<z_2>
)
