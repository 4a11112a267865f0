package app.feed

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/** Opens web pages in a custom tab of the user's browser. */
object CustomTabsHelper {

    /** Extra on the tab's intent: the id of the item or section the page was opened for. */
    const val EXTRA_SOURCE_ID = "extra_source_id"

    /**
     * Opens [uri] with [customTabsIntent] in the browser that supports custom tabs, with [sourceId]
     * on the intent. With no such browser, or no page to open, [fallback] is called instead.
     */
    @JvmStatic
    fun openCustomTab(
        activity: Activity,
        customTabsIntent: CustomTabsIntent,
        uri: Uri?,
        sourceId: String?,
        fallback: (Context, Uri?) -> Unit
    ) {
        val browserPackage = CustomTabsClient.getPackageName(activity, null)
        if (browserPackage == null || uri == null) {
            fallback(activity, uri)
            return
        }
        customTabsIntent.intent.setPackage(browserPackage)
        if (sourceId != null) {
            customTabsIntent.intent.putExtra(EXTRA_SOURCE_ID, sourceId)
        }
        customTabsIntent.launchUrl(activity, uri)
    }
}
