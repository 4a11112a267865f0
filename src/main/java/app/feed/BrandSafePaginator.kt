/*
 * Lazily drops feed items that break brand safety, judged against the last REGULAR group in
 * precedingGroups and against ads met earlier in the same sequence. Two captured variables are
 * filled as the result is iterated: one holds the non-ad items seen so far, the other the latest
 * item whose adHolder carries keys.
 */
package app.feed

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Filter pagination list against brand safety keys from this or past groups.
 */
fun Sequence<FeedItem>.filterBrandSafe(precedingGroups: List<Group>): Sequence<FeedItem> {
    val firstRegularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }
    val itemsBeforeAd = mutableListOf<FeedItem>()
    var nextAdItem: FeedItem? = null
    return this
            .filter { BrandSafetyChecker.areGroupItemsSafe(it, firstRegularGroup) }
            .filter {
                // A group item passes only if all its children pass; a group with null items is
                // dropped.
                if (it.isGroup) {
                    it.items?.all { item -> BrandSafetyChecker.isPaginationSafe(item, firstRegularGroup) }
                            ?: false
                } else BrandSafetyChecker.isPaginationSafe(it, firstRegularGroup)
            }
            .onEach {
                if (it.adHolder?.brandSafetyKeys != null) {
                    nextAdItem = it
                } else {
                    itemsBeforeAd += it
                }
            }
            .filter {
                val currentItem = it
                val currentAdHolder = currentItem.adHolder
                // Because onEach already ran for this element, an ad item is checked against every
                // earlier non-ad item reaching this step, and a plain item against the latest ad
                // item before it.
                if (currentAdHolder?.brandSafetyKeys != null) {
                    itemsBeforeAd.all { item ->
                        BrandSafetyChecker.isItemBrandSafe(
                                item,
                                currentAdHolder.ad,
                                currentAdHolder.brandSafetyKeys
                        )
                    }
                } else {
                    val adItem = nextAdItem
                    val brandSafetyKeys = adItem?.adHolder?.brandSafetyKeys
                    if (adItem?.flintAd != null && brandSafetyKeys != null) {
                        BrandSafetyChecker.isItemBrandSafe(currentItem, adItem.flintAd!!, brandSafetyKeys)
                    } else true
                }
            }
}
