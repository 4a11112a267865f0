package flipboard.gui

import android.content.Context

/** Shows errors for an activity (see [ToastHelper]). */
object Toaster {
    @JvmStatic
    fun showError(context: Context, message: String?) = ToastHelper.showErrorToast(context, message)
}
