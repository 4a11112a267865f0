/*
 * On a positive dialog answer, removes the given section link from the current user.
 */
package app.feed

import androidx.fragment.app.DialogFragment
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import dialogs.AlertDialogListener

class RemoveSectionLinkCallback internal constructor(val link: FeedSectionLink) : AlertDialogListener() {
    override fun onPositive(dialog: DialogFragment) {
        FlipboardManager.instance.currentUser.removeSectionLink(link)
    }
}
