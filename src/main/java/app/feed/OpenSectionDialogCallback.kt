/*
 * On a positive dialog answer, flags the user with the given remote id and reason through
 * SocialHelper.ReportHelper; no other answer is overridden.
 */
package app.feed

import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import dialogs.AlertDialogListener

class OpenSectionDialogCallback internal constructor(private val remoteId: String, private val section: Section, private val activity: FlipboardActivity, private val reason: String) : AlertDialogListener() {
    override fun onPositive(dialog: DialogFragment) {
        SocialHelper.ReportHelper.flagUser(remoteId, section, activity, reason)
    }
}
