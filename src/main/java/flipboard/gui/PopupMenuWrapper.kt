package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

/**
 * Wrapper around [PopupMenu] to provide a better API that allows setting actions to perform with added menu items.
 */
class PopupMenuWrapper(context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    /**
     * Keyed by the MenuItem instance returned from add, so items with the same title keep separate
     * handlers.
     */
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener { item ->
            val handler = clickHandlers[item]
            handler?.invoke()
            // Reports the click as consumed only when a handler was registered for that item.
            handler != null
        }
    }

    /**
     * Add a menu item to this popup menu with a click handler.
     *
     * @param titleResId The resource id string to set the menu title to.
     * @param enabled Whether the menu item should be enabled. It will show up grayed out if disabled.
     * @see [MenuItem.setEnabled]
     * @param handler An invocation point to call when the user clicks the menu item.
     */
    fun addItem(@StringRes titleResId: Int, enabled: Boolean = true, handler: () -> Unit) {
        popupMenu.menu.add(titleResId).setEnabled(enabled).also {
            MenuItemCompat.setContentDescription(it, it.title)
            clickHandlers[it] = handler
        }
    }

    /**
     * Add a menu item to this popup menu with a click handler.
     *
     * @param menuTitle The string to set the menu title to.
     * @param handler An invocation point to call when the user clicks the menu item.
     */
    fun addTitledItem(menuTitle: String, handler: () -> Unit) {
        popupMenu.menu.add(menuTitle).also {
            MenuItemCompat.setContentDescription(it, it.title)
            clickHandlers[it] = handler
        }
    }

    fun show() = popupMenu.show()

    fun dismiss() = popupMenu.dismiss()
}
