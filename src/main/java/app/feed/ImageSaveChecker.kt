/*
 * Decides whether an item's image may be saved: the item and its available image must both allow
 * it, and the item's source host must not be on the configured blocklist.
 */
package app.feed

import okhttp3.HttpUrl
import flipboard.model.FeedItem
import flipboard.service.AppConfig

/**
 * Check key properties to determine whether we can save the item's image
 */
fun FeedItem.canSaveImage(): Boolean {
    val availableImage = availableImage
    val hasSaveableImage = canSaveImage && availableImage != null && availableImage.canSaveImage
    // With no source URL the answer is false, even if the image itself could be saved.
    val sourceUrl = sourceURL ?: return false
    val baseUrl = HttpUrl.parse(sourceUrl)?.host()?.lowercase(java.util.Locale.getDefault())?.removePrefix("www.") ?: return hasSaveableImage
    val blockedDomains = AppConfig.instance.photoSaveDomainBlacklist
    return hasSaveableImage && blockedDomains.none { baseUrl == it.replace("www.".toRegex(), "") }
}
