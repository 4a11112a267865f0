package flipboard.gui

import android.content.Context
import flipboard.service.FlipboardManager

/** Shows errors for an activity (see [ToastHelper]), on the main thread. */
object Toaster {
    @JvmStatic
    fun showError(context: Context, message: String?) = FlipboardManager.instance.runOnUiThread { ToastHelper.showErrorToast(context, message) }
}
