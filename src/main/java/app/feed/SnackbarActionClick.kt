/*
 * A snackbar action that opens the user's likes section with "snackbar" as the origin, then sets
 * the shared accepted flag so the dismissal event records acceptance.
 */
package app.feed

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import kotlin.jvm.internal.Ref

internal class SnackbarActionClick(private val activity: FlipboardActivity, private val accepted: Ref.BooleanRef) : (View) -> Unit {
    override fun invoke(it: View) {
        ActivityUtil.openSection(activity, FlipboardManager.instance.currentUser.likesSection, "snackbar")
        accepted.element = true
    }
}
