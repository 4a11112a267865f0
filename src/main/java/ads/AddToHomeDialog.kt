/*
 * Checks whether Home can take the section, then asks with a two-button dialog. Only the primary
 * button starts the add, which runs on the IO thread and returns to the main thread to report the
 * outcome as an add_to_home edit event.
 */
package ads

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.MessageBar
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R
import res.StringRes
import rx.EmptyObserver
import util.observeOnMain
import util.subscribeOnIo

/**
 * Offers to put a section the user just followed or customized on Home.
 */
object AddToHomeDialog {
    /**
     * Does nothing for a section already on Home. When Home has no room left, the favorites-full
     * alert is shown instead.
     */
    fun showAddToHomeDialog(activity: FlipboardActivity, section: Section, navFrom: String) {
        if (FavoritesManager.containsSection(section)) {
            return
        }
        val maxFavorites = flipboard.service.AppConfig.instance.maxFavoritesCount
        // The limit counts only non-dynamic favorites and blocks at equality. With a limit of 10,
        // ten such favorites show the alert and nine show the dialog.
        if (FavoritesManager.countNonDynamicFavorites() >= maxFavorites) {
            showFavoritesFullAlert(activity, maxFavorites.toString())
            return
        }
        val dialog = ActionDialog.createFromText(activity, activity.getString(R.string.add_to_home_label), section.title)
        dialog.setPrimaryAction(R.string.add_to_home_label) {
            // Each emitted item reports success 1; an error reports 0 and shows the generic error
            // bar.
            FavoritesManager.addFavorite2(section, navFrom)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext {
                    MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.add_to_home, null, navFrom, 1)
                }
                .doOnError {
                    MagazineActions.submitEditEvent(section, UsageEvent.EventDataType.add_to_home, null, navFrom, 0)
                    MessageBar(activity).showError(activity.getString(StringRes.generic_error_message))
                }
                .subscribe(EmptyObserver())
        }
        // The secondary button carries only a label, so tapping it just closes the dialog.
        dialog.setSecondaryAction(StringRes.not_now_button)
        dialog.show()
    }
}
