package utils

import android.app.Activity
import android.net.Uri
import flipboard.service.FlipboardUrlHandler

/** Opens what a shared ("flip it") link stands for, once its long form is known. */
object FlipItUtil {
    /** Hands the link [url] to the app's URL handler; false when there is no link or it is not handled. */
    @JvmStatic
    fun handleFlipItResult(activity: Activity, url: String?, navFrom: String, extra: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }
        return FlipboardUrlHandler.handleUri(activity, Uri.parse(url), navFrom, extra)
    }
}
