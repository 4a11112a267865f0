package flipboard.util

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity

/**
 * Shows the message [messageRes] (formatted with [formatArg] when one is given): as a snackbar on
 * [view] while it is on screen, else as a toast over [activity].
 */
fun showToast(view: View?, activity: FlipboardActivity, messageRes: Int, formatArg: Any?) {
    val message = if (formatArg == null) activity.getString(messageRes) else activity.getString(messageRes, formatArg)
    if (view != null && view.isAttachedToWindow) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    } else {
        activity.toaster.show(message)
    }
}
