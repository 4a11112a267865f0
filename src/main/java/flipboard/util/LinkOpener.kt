package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens web pages (help, terms, privacy policy) outside the app, in the user's browser.
 */
object LinkOpener {

    /**
     * Opens the URL. title names the page for the chooser when more than one app can open it;
     * navFrom is the screen the link was opened from, kept on the intent. Returns false when the
     * URL is empty or no app can open it.
     */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtra(Intent.EXTRA_TITLE, title)
            .putExtra("flipboard_nav_from", navFrom)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
