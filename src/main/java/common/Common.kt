package common

import android.view.View
import flipboard.activities.FlipboardActivity
import app.feed.prependHashtag as feedPrependHashtag
import util.getFlipboardActivity as utilGetFlipboardActivity

typealias StringFormatter = util.StringFormatter

typealias ViewUtils = util.ViewUtils

/**
 * How a login screen ended: its [resultCode]; [isSuccessful] for RESULT_OK; [isSkipped] when the
 * user left it (with RESULT_OK) still logged out; [loggedIntoExistingAccount] when an existing
 * account was used rather than a new one made.
 */
data class LoginResult(
    val resultCode: Int,
    @get:JvmName("isSuccessfulValue") val isSuccessful: Boolean,
    val isSkipped: Boolean,
    val loggedIntoExistingAccount: Boolean
) {
    val isSuccess: Boolean
        get() = isSuccessful

    fun isSuccessful(): Boolean = isSuccessful
}

/** An image file to upload, with the short URL it is for. */
data class ImageToUpload(val filePath: String, val shortUrl: String?)

/** The activity [view] is shown in. */
fun getFlipboardActivity(view: View): FlipboardActivity = view.utilGetFlipboardActivity()

/** Sends an error of no consequence to the app to the crash reporter, with [extraInfo]. */
fun logToServer(throwable: Throwable, extraInfo: String? = null) = app.feed.logNonFatal(throwable, extraInfo)

/** The text with a hash sign before it, as topics are shown. */
fun prependHashtag(text: CharSequence?): CharSequence? = text?.feedPrependHashtag()
