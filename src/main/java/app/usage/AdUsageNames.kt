/*
 * Turns ads and feed items into short usage-category strings for event reporting. Some ad names
 * carry a suffix from the mediation adapter map, and video items embed the usage name of the
 * resolved playback type.
 */
package app.usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.VideoPlaybackResolver

fun getAdUsageName(ad: Ad): String {
    return ad.classifyAd()
}

fun FeedItem.getItemUsageType(): String = when {
    isSection -> section?.feedType ?: "section"
    isFlipmagItem -> "magazine"
    isImage -> "image"
    isVideo -> "video_${
        VideoPlaybackResolver.resolvePlaybackType(videoUrl, service, h264URL)
        .usageName
    }"
    isAMP -> "amp_webview"
    else -> "embedded_webview"
}

private fun Ad.classifyAd(): String {
    // Checks run top to bottom and the first match wins, so a sponsored storyboard or the no-ad
    // flag outranks every format test below it.
    return when {
        item?.isSponsoredStoryboard == true -> "promoted_storyboard"
        isNoAd -> "no_ad"
        isFullPage || item?.let { it.isMraidFullBleed || it.isCinemaLoop } == true -> "fullscreen"
        isVast -> "vast"
        isDfpVideoAd -> "native_video${getMediationSuffix()}"
        isFacebookAd -> "native_facebook"
        is300x250Mraid -> "300x250${getMediationSuffix()}"
        is300x600Mraid -> "300x600${getMediationSuffix()}"
        item?.run { isNativeAd || isNativeAdx } == true -> "native_display${getMediationSuffix()}"
        item?.isGroup == true -> "promoted_collection"
        else -> "unknown${getMediationSuffix()}"
    }
}

/**
 * A class name found in the map adds an underscore plus its mapped value after the base name; an
 * unmapped name adds nothing.
 */
private fun Ad.getMediationSuffix() = Ad.MEDIATION_ADAPTER_CLASS_NAMES[mediationAdapterClassName]?.run { "_$this" } ?: ""
