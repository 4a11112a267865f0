package flipboard.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/**
 * Small helpers for showing things over the app's screens.
 */
object FlipboardUtil {
    /**
     * Shows the message in a snackbar at the bottom of the screen that holds [view], for the given
     * Snackbar duration. The text is read from [context], or from the view's when none is given.
     */
    @JvmStatic
    fun showSnackBar(view: View, context: Context?, @StringRes messageRes: Int, duration: Int) {
        val text = (context ?: view.context).getString(messageRes)
        Snackbar.make(view, text, duration).show()
    }
}
