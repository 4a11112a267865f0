package flipboard.service

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Page-level alerts shown over the current screen. */
object AdPageView {
    /** Shows [message] under [title] with an OK button; [cancelable] lets Back dismiss it. */
    @JvmStatic
    fun showAlert(activity: Activity, title: String?, message: String?, cancelable: Boolean) {
        if (activity.isFinishing) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(cancelable)
            .show()
    }
}
