package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.feed.CustomTabsHelper
import flipboard.activities.FlipboardActivity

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

    /**
     * Opens [url] in a custom tab on the activity's own browser session, where the user's signed-in
     * service accounts carry over, rather than handing it to another app. [sectionId] names the
     * section the link belongs to. Without a browser that has custom tabs, [openUrl] opens it.
     */
    @JvmStatic
    fun openUrlWithAccount(activity: FlipboardActivity, url: String, sectionId: String?) {
        val customTabsIntent = CustomTabsIntent.Builder(activity.customTabsSession).build()
        CustomTabsHelper.openCustomTab(activity, customTabsIntent, Uri.parse(url), sectionId) { context, _ ->
            openUrl(context, null, url, null)
        }
    }
}
