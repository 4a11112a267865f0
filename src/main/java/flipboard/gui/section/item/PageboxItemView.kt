package flipboard.gui.section.item

import android.content.Context

/**
 * The page box of a prompt (create an account, add a service, find friends, complete the
 * profile): its title over the places it suggests.
 */
class PageboxItemView(context: Context) : PageboxList(context)
