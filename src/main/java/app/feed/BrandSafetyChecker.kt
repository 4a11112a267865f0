/*
 * Decides whether feed items are brand safe for an ad by matching their text against a
 * language-specific regex and their source domain or URL against blocked domains. Every public
 * check ends in isItemBrandSafe, which memoizes each verdict per item id and ad in a shared cache.
 * A cache miss is computed under a lock on the item. Pagination helpers take the ad and keys from
 * a preceding group.
 */
package app.feed

import android.os.SystemClock
import extensions.subscribeInBackground
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.util.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.regex.Pattern
import perf.PerfTracer

object BrandSafetyChecker {

    private val logger = Logger.create("brand safety")

    /**
     * Maps an item id to its per-ad verdicts; inner maps are replaced whole, never mutated, and
     * both accessors synchronize on the object.
     */
    private val cache = HashMap<String, Map<Ad, Boolean>>()

    /**
     * Validate the items against the provided [BrandSafetyKeys]; the returned [Completable] fails
     * if one of them is not brand safe.
     */
    fun checkItemsCompletable(
            items: List<FeedItem>,
            ad: Ad,
            keys: BrandSafetyKeys
    ): Completable {
        // require throws on an unsafe item, so that item's stream errors and the merged
        // Completable fails; an empty list completes at once.
        val validations = items.map { item ->
            Observable.just(item).subscribeInBackground().doOnNext {
                require(isItemBrandSafe(it, ad, keys)) { "Blacklisted string has been found" }
            }.ignoreElements()
        }
        return Completable.merge(validations)
    }

    /**
     * Check if an item is brand safe relative to the first ad of the group, if found.
     */
    fun isPaginationSafe(item: FeedItem, precedingRegularGroup: Group?): Boolean {
        // With no group, no ad item in it, or no keys on the first ad item, the item counts as
        // safe.
        precedingRegularGroup ?: return true
        val brandSafetyKeys =
                precedingRegularGroup.items.find { it.flintAd != null }?.adHolder?.brandSafetyKeys
                        ?: return true
        val ad = precedingRegularGroup.items.first { it.flintAd != null }.flintAd ?: return true

        return isItemBrandSafe(item, ad, brandSafetyKeys)
    }

    /**
     * Check if the items of a group are brand safe relative to the ad of the given item, if it
     * has one.
     */
    fun areGroupItemsSafe(item: FeedItem, precedingRegularGroup: Group?): Boolean {
        precedingRegularGroup ?: return true
        // Here the roles flip: the given item supplies the ad and keys, and every item of the
        // group is checked.
        val ad = item.flintAd ?: return true
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true
        return precedingRegularGroup.items.all { isItemBrandSafe(it, ad, brandSafetyKeys) }
    }

    /**
     * Check if the item is brand safe against the brand safety keys, caching the result per ad.
     */
    fun isItemBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        // Items without an id are judged unsafe and never cached.
        val id = item.id ?: return false

        return getCachedResult(id, ad)
                ?: synchronized(item) {
                    getCachedResult(id, ad) ?: checkIsBrandSafe(item, keys).also {
                        cacheResult(id, ad, it)
                    }
                }
    }

    @Synchronized
    private fun getCachedResult(id: String, ad: Ad) = cache[id]?.get(ad)

    @Synchronized
    private fun cacheResult(id: String, ad: Ad, result: Boolean) {
        // E.g. cache[id] holding {A: true} becomes a new map {A: true, B: false} after caching B.
        cache[id] = cache[id].orEmpty() + mapOf(ad to result)
    }

    private fun checkIsBrandSafe(item: FeedItem, brandSafetyKeys: BrandSafetyKeys): Boolean {
        val trace = if (AppConfig.instance.enableBrandSafetyPerformanceTracking) {
            PerfTracer.startTrace("checkIsBrandSafe")
        } else null
        val startTime = SystemClock.elapsedRealtime()

        val allStringsToCheck = collectTextSnippets(item)

        // Only the first comma-separated code is used, so "fr,en" checks "fr"; a missing language
        // falls back to "en".
        val language = item.language?.split(",")?.firstOrNull() ?: "en"
        val regex = brandSafetyKeys.getRegexForLanguage(language)
        for (string in allStringsToCheck) {
            // With no regex for the language, no text can match and only the domain check below
            // can fail the item.
            val unSafeString = if (regex != null) findKeyword(string, regex) else EmptyPlaceholder()

            if (unSafeString is KeywordMatch) {
                logger.d("Brand unsafe keyword:  \"${unSafeString.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                logger.d("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                trace?.incrementMetric("item_unsafe_content", 1)
                trace?.stop()
                return false
            }
        }

        // If no blacklisted text is present we want to check the domains.
        brandSafetyKeys.domains.forEach { domain ->
            item.run { listOfNotNull(sourceDomain, sourceURL) }.forEach {
                if (it.contains(domain, ignoreCase = true)) {
                    logger.d("Brand unsafe domain: $domain in item ${item.title}")
                    logger.d("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
                    trace?.incrementMetric("item_unsafe_domain", 1)
                    trace?.stop()
                    return false
                }
            }
        }

        logger.d("checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
        trace?.incrementMetric("item_safe", 1)
        trace?.stop()
        return true
    }

    /**
     * Only the six item fields are cut to 300 characters; topic and profile section titles are
     * kept whole, and null values are skipped.
     */
    private fun collectTextSnippets(item: FeedItem): List<String> {
        val relatedTopicStrings = item.relatedTopics.mapNotNull { it.title }
        val sectionTitleProfileStrings = item.sectionLinks
                ?.filter { it.feedType == "profile" }
                .orEmpty().mapNotNull { it.title }
        val allStringsToCheck = (relatedTopicStrings + sectionTitleProfileStrings) + listOfNotNull(
                item.title, item.plainText, item.strippedExcerptText,
                item.sourceURL, item.authorDisplayName, item.captionText
        ).map { it.take(300) }
        return allStringsToCheck
    }

    private fun findKeyword(input: String, pattern: Pattern): KeywordSearchResult {
        val m = pattern.matcher(input)
        // find reports the first match anywhere in the input, not a whole-string match.
        return if (m.find()) {
            KeywordMatch(m.group())
        } else EmptyPlaceholder()
    }
}
