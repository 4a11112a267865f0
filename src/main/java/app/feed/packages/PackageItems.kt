/*
 * Helpers over package rows: resolving an undefined item size, counting content items, visiting
 * each item and flattening rows into legacy feed items. Counting and flattening treat a list
 * provider as its items, a content row as one item and other rows as none. forEachItem also visits
 * a native ad when it converts to a valid item.
 */
package app.feed.packages

import app.feed.FullBleedChecker
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.toValidItem

fun resolveSize(item: ValidItem<FeedItem>, coverImage: ValidImage?, initialSize: ValidItem.Size, containerWidth: Int, containerHeight: Int): ValidItem.Size {
    return when(initialSize) {
        // Only Undefined is resolved: it becomes FullPage when the item suits full bleed in this
        // container, otherwise the adapter default. Explicit sizes pass through unchanged.
        ValidItem.Size.Undefined -> {
            val isFullBleedSuitable = FullBleedChecker.isFullBleedSuitable(item, coverImage, containerWidth, containerHeight)
            if (isFullBleedSuitable) {
                ValidItem.Size.FullPage
            } else {
                PackageAdapter.defaultSize
            }
        }
        else -> initialSize
    }
}

/**
 * Sums the per-row counts, e.g. a three-item list plus one content row gives 4; an empty
 * collection gives 0.
 */
val Collection<PackageItem>.itemCount get() = fold(0) { count, item -> count + item.itemCount }

val PackageItem.itemCount get() = when (this) {
    is ItemListProvider -> items.size
    is ContentPackageItem<*> -> 1
    else -> 0
}

/**
 * maxItemCount caps only list providers; a native ad whose toValidItem returns null is skipped.
 */
fun PackageItem.forEachItem(maxItemCount: Int = Int.MAX_VALUE, action: (ValidItem<FeedItem>) -> Unit) {
    when (this) {
        is ItemListProvider -> items.take(maxItemCount).forEach(action)
        is ContentPackageItem<*> -> action(item)
        is NativeAdItem2 -> item.toValidItem()?.let(action)
        else -> Unit
    }
}

fun Collection<PackageItem>.flattenToFeedItems(): List<FeedItem> {
    val result = mutableListOf<FeedItem>()
    forEach { packageItem ->
        when(packageItem) {
            is ItemListProvider -> result.addAll(packageItem.items.map { it.legacyItem })
            is ContentPackageItem<*> -> result.add(packageItem.item.legacyItem)
            is ContentPackageItem<*> -> result.add(packageItem.item.legacyItem)
            is ItemListProvider -> packageItem.items.forEach { result.add(it.legacyItem) }
            else -> Unit
        }
    }
    return result
}
