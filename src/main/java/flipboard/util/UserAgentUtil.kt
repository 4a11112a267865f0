package flipboard.util

import flipboard.service.FlipboardManager

/** The user agent the app sends: the system's default one followed by the app's own token. */
fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String = UserAgentUtil.formatFlipboardAndroidUserAgent(defaultUserAgent)

object UserAgentUtil {

    /**
     * Adds "<app name>Android/<version>" to [defaultUserAgent], e.g. "Mozilla/5.0 (Linux; ...)
     * ReaderAndroid/4.3.2" for an app named "Reader" at version 4.3.2.
     */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String {
        val manager = FlipboardManager.instance
        val appName = manager.appContext.applicationInfo.loadLabel(manager.appContext.packageManager).toString().replace(" ", "")
        return "$defaultUserAgent ${appName}Android/${manager.versionName}"
    }
}
