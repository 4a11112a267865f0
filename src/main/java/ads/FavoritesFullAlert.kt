/*
 * Shows a dialog saying the favorites list is full, with one action that opens the favorites
 * reorder sheet and one that cancels.
 */
package ads

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.toolbox.usage.UsageEvent
import res.StringRes
import textutil.StringFormatter

fun showFavoritesFullAlert(activity: FlipboardActivity, maxFavorites: String) {
    // maxFavorites is already a string and goes into the formatted message as is.
    val alert = ActionDialog.createFromText(activity, activity.getString(StringRes.favorites_full_alert_title), StringFormatter.format(activity.getString(StringRes.favorites_full_alert_message), maxFavorites))
    alert.setPrimaryAction(StringRes.favorites_full_alert_action, {
        // The sheet is built only when the primary action is tapped, tagged with favorites_full
        // for usage events.
        val buttonRunnable = FavoritesReorderSheet(activity, UsageEvent.MethodEventData.favorites_full)
        buttonRunnable.show()
    })
    alert.setSecondaryAction(StringRes.cancel_button)
    alert.show()
}
