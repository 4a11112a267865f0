package flipboard.gui

import android.content.Context
import android.widget.Toast
import flipboard.activities.FlipboardActivity

/** Short messages as toasts; an activity that is finishing shows none. */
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

    /** Shows [message] as a plain (not error) toast. */
    @JvmStatic
    fun show(context: Context, message: String?) {
        if (message.isNullOrEmpty()) return
        if (context is FlipboardActivity) {
            context.toaster.show(message)
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
