/*
 * When the dialog is confirmed, reports the given comment through SocialHelper and then notifies
 * the caller through onFlagComment.
 */
package app.feed

import android.view.View
import androidx.fragment.app.DialogFragment
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section
import dialogs.AlertDialogListener

class DeleteCommentaryCallback internal constructor(
    private val commentary: Commentary,
    private val section: Section,
    private val item: FeedItem,
    private val view: View,
    val callback: SocialHelper.OnFlagCommentListener
) : AlertDialogListener() {

    override fun onPositive(dialog: DialogFragment) {
        SocialHelper.reportComment(commentary, section, item, view)
        // Runs only after reportComment has returned.
        callback.onFlagComment()
    }
}
