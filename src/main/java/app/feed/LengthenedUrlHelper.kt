package app.feed

import android.app.Activity
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * Opens the long form of a short link, as the server expanded it (a [LengthenURLResponse]).
 */
object LengthenedUrlHelper {
    /** A response is usable when the server succeeded and sent a link. */
    @JvmStatic
    fun isValidResponse(response: LengthenURLResponse?): Boolean =
        response != null && response.success && !response.result.isNullOrBlank()

    /** Opens [url] through the app's link handler; answers whether it was handled. */
    @JvmStatic
    fun openLengthenedUrl(activity: Activity, url: String, navFrom: String, extra: String?): Boolean =
        FlipboardUrlHandler.handleUri(activity, Uri.parse(url), navFrom, extra)
}
