package routing

import android.app.Activity
import android.net.Uri
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import links.LinkOpener

/**
 * Routes web links to the partner apps that can open them (see [LinkOpener]), when the config lets
 * links open that way: always, or on Wi-Fi only.
 */
object UrlRouter {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun canHandle(
        url: String?,
        isInGroup: Boolean,
        section: Section?,
        item: FeedItem?,
        isMagazine: Boolean,
        isBundle: Boolean,
        promoted: Boolean,
        isAd: Boolean
    ): Boolean {
        val scheme = url?.let { Uri.parse(it).scheme?.lowercase() }
        if (scheme != "http" && scheme != "https") return false
        val config = AppConfig.settings()
        return config.openLayoutLinksInButton &&
            (!config.openLayoutLinksInButtonOnWifiOnly || FlipboardManager.instance.networkManager.isOnWifi)
    }

    /** Opens [url] in a partner app; [fallback] runs when none can open it. */
    @JvmStatic
    fun handle(
        url: String?,
        activity: Activity,
        section: Section?,
        item: FeedItem?,
        navFrom: String?,
        isInGroup: Boolean,
        promoted: Boolean,
        fallback: () -> Unit
    ) {
        LinkOpener.openLayoutLink(url, activity, section, item, navFrom, false, isInGroup, section?.isMagazine == true, section?.isBundle == true, promoted, null, fallback)
    }
}
