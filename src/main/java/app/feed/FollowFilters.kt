package app.feed

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Checks on a feed item's "item_why" usage value. */
fun isPersonFollowOrLike(item: FeedItem): Boolean {
    val itemWhy = item.additionalUsage?.get("item_why")
    return itemWhy == "person_follow" || itemWhy == "person_follow_like"
}

fun isPersonFollow(item: FeedItem): Boolean =
    item.additionalUsage?.get("item_why") == "person_follow"

/** Matches "person_follow_like" (case-sensitive, precise string). */
fun isPersonFollowLike(item: FeedItem): Boolean =
    item.additionalUsage?.get("item_why") == "person_follow_like"

/** True when "item_why" contains "follow" and the franchise source matches none of the user's sections. */
fun isFranchiseFollowSource(item: FeedItem): Boolean {
    val itemWhy = item.additionalUsage?.get("item_why")
    // Any value containing "follow" in any case passes, "person_follow" and "person_follow_like"
    // included; a missing map, key or non-String value gives false.
    if (itemWhy is String && itemWhy.contains("follow", ignoreCase = true)) {
        val franchiseSource = item.additionalUsage?.get("franchise_source")
        // A missing or non-String franchise source gives false.
        return franchiseSource is String &&
                FlipboardManager.instance.user.sections.firstOrNull { Section.FACTORY.matches(it.tocRemoteId, franchiseSource) } == null
    }
    return false
}
