package flipboard.gui

import android.content.Context
import android.widget.Toast
import flipboard.activities.FlipboardActivity

/** Short error messages as toasts; an activity that is finishing shows none. */
object ToastHelper {
    @JvmStatic
    fun showErrorToast(context: Context, message: String?) {
        if (message.isNullOrEmpty()) return
        if (context is FlipboardActivity) {
            context.toaster.showError(message)
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
