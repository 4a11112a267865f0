package ads

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.BannerAdItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager

fun AdManager.PlacedAd.destroyAdView() {
    val adView = this.adView
    when {
        adView is MraidAdView -> adView.onRecycle()

        adView is BannerAdItemView -> adView.destroy()

        adView is MraidAdItemView -> {
            ad.item.dfpNativeCustomTemplateAd?.destroy()
            adView.destroyMraidView()
        }

        else -> {
            ad.item.dfpUnifiedNativeAd?.destroy()
            ad.item.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

fun Ad.isBrandSafetyAd(): Boolean {
    // Checks the referenced item when there is one, otherwise the ad's own item; an ad with
    // neither is never a brand safety ad.
    var item = this.item?.refersTo ?: this.item
    item ?: return false

    // Mediation ads are excluded before the ad type or item flags are looked at.
    if (isDfpMediationAd) {
        return false
    }

    // Ads of type "no-ad" never count as brand safety ads.
    if (ad_type != "no-ad") {
        // Custom template ads carry their own flag; native ADX and MRAID ads always count.
        if (item.dfpNativeCustomTemplateAd != null) {
            return item.brandSafetyAd
        } else if (item.isNativeAdx || item.isMraidFullBleed || item.isMraidAdx) {
            return true
        }
    }
    return false
}

/** Served through DFP by a mediated third-party network (one of the known mediation adapters). */
private val Ad.isDfpMediationAd: Boolean
    get() = mediationAdapterClassName?.let { Ad.MEDIATION_ADAPTER_CLASS_NAMES.containsKey(it) } ?: false
