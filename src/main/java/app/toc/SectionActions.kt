/*
 * Builds the popup-menu entries for one section: a single add-to-home or remove-from-home entry,
 * then an optional delete entry. Whether the section is in FavoritesManager picks which home entry
 * is offered. Removal waits for a confirmation dialog before submitting, while adding submits at
 * once. Both go through submitWithLoading with the same usage-event data. Delete opens a board or
 * magazine dialog depending on the section type, and the colors array is also read by
 * TocSectionGrid to tint its tiles.
 */
package app.toc

import ads.showDeleteBoardDialog
import ads.showDeleteMagazineDialog
import ads.submitWithLoading
import androidx.fragment.app.DialogFragment
import util.isThanksSection
import dialogs.AlertDialogBuilder
import dialogs.AlertDialogListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.ColorRes2
import res.StringRes

/**
 * TocSectionGrid indexes these four tile colors by row position modulo their count.
 */
object SectionActions {
    val colors = intArrayOf(
        ColorRes2.toc_tile_color_first,
        ColorRes2.toc_tile_color_second,
        ColorRes2.toc_tile_color_third,
        ColorRes2.toc_tile_color_fourth
    )

    /**
     * Passing false for allowDelete or allowRemoveFromHome suppresses that entry; onSelect runs
     * first in every entry's handler, before any dialog or request starts.
     */
    fun addSectionActions(
        presenter: PopupMenuWrapper,
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        allowDelete: Boolean = true,
        allowRemoveFromHome: Boolean = true,
        onSelect: () -> Unit = {}
    ) {
        // At most one home entry is added: favorites can only be removed and other sections only
        // added.
        if (FavoritesManager.containsSection(section)) {
            if (allowRemoveFromHome) {
                // Unlike adding, removal goes through a confirmation dialog first.
                presenter.addTitledItem(flipboardActivity.getString(StringRes.action_sheet_remove_from_home)) {
                    onSelect()
                    AlertDialogBuilder().apply {
                        setTitle(flipboardActivity.getString(StringRes.action_sheet_remove_from_home))
                        setPositiveButton(StringRes.remove_button)
                        setNegativeButton(StringRes.cancel_button)
                        setListener(object : AlertDialogListener() {
                            override fun onPositiveClick(dialog: DialogFragment) {
                                // The removal request is only created when the positive button is
                                // clicked, so cancelling or dismissing the dialog leaves the
                                // favorite untouched.
                                submitWithLoading(
                                    FavoritesManager.removeFavorite(section, navFrom),
                                    flipboardActivity,
                                    section,
                                    UsageEvent.EventDataType.remove_from_home,
                                    navMethod,
                                    navFrom,
                                    false
                                )
                            }
                        })
                    }.show(flipboardActivity, "remove_from_home")
                }
            }
        } else if (!isThanksSection(section)) {
            // Sections matched by isThanksSection get no add entry and, not being favorites, no
            // home entry at all.
            presenter.addItem(StringRes.action_sheet_add_to_home) {
                onSelect()
                submitWithLoading(
                    FavoritesManager.addFavorite2(section, navFrom),
                    flipboardActivity,
                    section,
                    UsageEvent.EventDataType.add_to_home,
                    navMethod,
                    navFrom,
                    false
                )
            }
        }

        // Boards can always be deleted, magazines only by their author
        if (allowDelete && (section.isBoard ||
                FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.author?.userid ==
                FlipboardManager.instance.currentUser.userid)
        ) {
            // The delete entry is independent of the home entries, so a section can show both.
            presenter.addTitledItem(flipboardActivity.getString(StringRes.action_sheet_delete_section)) {
                onSelect()
                // Only the board path passes a board id; the magazine dialog receives just the
                // section and event data.
                if (section.isBoard) {
                    showDeleteBoardDialog(
                        section,
                        flipboardActivity,
                        section.boardId,
                        navMethod,
                        navFrom
                    )
                } else {
                    showDeleteMagazineDialog(
                        flipboardActivity,
                        section,
                        navMethod,
                        navFrom
                    )
                }
            }
        }
    }
}
