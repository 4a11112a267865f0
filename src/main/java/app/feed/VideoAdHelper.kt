/*
 * Builds the preroll ad tag URL for video playback and the IMA ads loader that plays it.
 * buildAdTagUri parses the configured tag, decodes its cust_params, and merges in item, section,
 * ad and targeting values. It then writes them back into cust_params and sets the privacy and
 * override query parameters. It returns null when the configured tag cannot be parsed as a URL.
 * buildAdsLoader is independent and wires the given listeners into a loader that uses the device
 * language.
 */
package app.feed

import ads.AdHelper
import ads.BrandSafetyKeys
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.app.AppState
import flipboard.app.CcpaConsent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdUnitOverrides
import flipboard.service.FlipboardManager
import flipboard.service.PlayerConfig
import flipboard.service.Section
import flipboard.util.Logger
import utils.UrlUtils
import java.util.LinkedHashMap
import java.util.Locale
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader

object VideoAdHelper {
    private val logger = Logger.create("ima_video_helper")

    fun buildAdTagUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyKeys: BrandSafetyKeys?): Uri? {
        if (logger.isEnabled) {
            Log.d(
                    if (logger == Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "Preroll video tag [before]: " + PlayerConfig.instance.prerollVideoAdTag
            )
        }
        val parsed = okhttp3.HttpUrl.parse(PlayerConfig.instance.prerollVideoAdTag) ?: return null
        val builder = parsed.newBuilder()
        // Insertion-ordered, so existing custom params keep their position and a later put with
        // the same key overwrites the value in place.
        val map = LinkedHashMap<String, Any>()

        val customParams = parsed.queryParameter("cust_params")
        val decodedCustomParams = UrlUtils.decode(customParams)
        if (decodedCustomParams != null) {
            // Pairs are split on & and then on =; e.g. pos=top&k=v yields pos to top and k to v.
            decodedCustomParams.split("&").forEach { paramString ->
                val paramKeyValue = paramString.split("=")
                map.put(paramKeyValue[0], paramKeyValue[1])
            }
        }

        feedItem.partnerID?.let { map["publisher_id"] = it }

        // A duration of 200, for example, falls in 181..420 and gives m.
        map["video_duration"] = durationBucket(feedItem.duration.toLong())

        map["section_id"] = section.tocRemoteId
        map["topics"] = feedItem.relatedTopicTags.joinToString(",")

        // FLCPM and vastCDNKey are added only for VAST ads, and the override takes precedence over
        // the ad's own CPM.
        if (ad != null && ad.isVast) {
            val flCpm = AdUnitOverrides.flcpmOverride ?: ad.flcpm
            flCpm?.let {
                map["FLCPM"] = it
            }
            ad.item?.vastCDNKey?.let {
                map["vastCDNKey"] = it
            }
        }

        ad?.flint_bidder?.let {
            map["flint_bidder"] = it
        }
        ad?.flint_ad_id?.let {
            map["flint_ad_id"] = it
        }

        // Request params overwrite any entry of the same name added earlier; collections become
        // comma-joined strings, other values their toString.
        AdHelper.buildAdRequestParams(
                section.shouldAutoRefresh(),
                FlipboardManager.instance.isBoxer,
                0,
                true,
                section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) },
                brandSafetyKeys,
                false
        ).forEach {
            when (it.value) {
                is Collection<*> -> map[it.key] = (it.value as Collection<*>).joinToString(",")
                else -> map[it.key] = it.value.toString()
            }
        }

        // Update builder
        builder.setQueryParameter("cust_params", map.entries.joinToString("&") { "${it.key}=${it.value}" })
        // The description URL is replaced only when it equals the literal placeholder; with no
        // source URL it stays unchanged.
        val description = parsed.queryParameter("description_url")
        if (description == "[placeholder]") {
            builder.setQueryParameter("description_url", feedItem.sourceURL ?: description)
        }
        AdUnitOverrides.prerollUnitIdOverride?.let {
            builder.setQueryParameter("iu", it)
        }
        CcpaConsent.instance.usPrivacyString()?.let {
            builder.setQueryParameter("us_privacy", it)
        }
        // Any non-blank npa value results in npa=1, whatever the value itself is.
        AppState.instance.npaValue()?.takeIf { it.isNotBlank() }?.let {
            builder.setQueryParameter("npa", "1")
        }
        val newUrl = builder.toString()
        if (logger.isEnabled) {
            Log.d(
                    if (logger == Logger.main) Logger.appTag else Logger.appTag + ": " + logger.name,
                    "Preroll video tag [after] : " + newUrl
            )
        }
        return Uri.parse(newUrl)
    }

    fun buildAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        val imaSdkFactory = ImaSdkFactory.getInstance()

        val settings = imaSdkFactory.createImaSdkSettings().apply {
            // The loader's language follows the default locale's language code.
            language = Locale.getDefault().language
        }

        val builder = ImaAdsLoader.Builder(context).apply {
            setImaSdkSettings(settings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
        }

        return builder.build()
    }


    /**
     * Ranges are inclusive; negative values and anything above 1199 fall through to lf.
     */
    private fun durationBucket(duration: Long) = when (duration) {
        in 0..60 -> "xs"
        in 61..180 -> "s"
        in 181..420 -> "m"
        in 421..720 -> "l"
        in 721..1199 -> "xl"
        else -> "lf"
    }
}
