package flipboard.gui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Short messages shown to the user over the current screen. Messages may be posted from any
 * thread; they are shown on the main thread.
 */
class MessageBar(context: Context) {
    private val context: Context = context.applicationContext ?: context

    fun show(message: String?) = display(message)

    fun showMessage(message: String?) = display(message)

    fun showSuccess(message: String?) = display(message)

    fun showError(message: String?) = display(message)

    private fun display(message: String?) {
        if (message.isNullOrEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        @JvmStatic
        fun show(context: Context, message: String?) = MessageBar(context).show(message)

        @JvmStatic
        fun showMessage(context: Context, message: String?) = MessageBar(context).showMessage(message)

        @JvmStatic
        fun showSuccess(context: Context, message: String?) = MessageBar(context).showSuccess(message)

        @JvmStatic
        fun showError(context: Context, message: String?) = MessageBar(context).showError(message)
    }
}
