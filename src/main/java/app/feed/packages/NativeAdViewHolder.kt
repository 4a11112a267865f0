/*
 * Binds placed native ads into an ad item view and relays attach, click, impression and detach
 * events to an ad listener. The view can optionally be wrapped in a Google Mobile Ads
 * NativeAdView. The factory builds the view and decides which view gets the padding. Bind then
 * sets the native ad, reports attachment, binds the content, and wires the click and session
 * callbacks in that order.
 */
package app.feed.packages

import flipboard.gui.FloaterDismissListener
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.app.R
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * The holder's root is the NativeAdView wrapper when there is one; otherwise it is the ad item
 * view itself.
 */
class NativeAdViewHolder private constructor(private val adView: NativeAdItemView, private val nativeAdView: NativeAdView?, private val adEventHandler: FloaterDismissListener.AdListener2) : SectionItemViewHolder(nativeAdView ?: adView) {

    private fun onAdClick(ad: Ad, view: View) {
        adEventHandler.onAdClicked(ad)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Assumes only AdPackageItem instances reach this holder; any other PackageItem makes the
        // cast throw ClassCastException.
        val ad = (packageItem as AdPackageItem<AdManager.PlacedAd>).adHolder.ad
        val adItem = ad.item
        // An ad item with no refersTo is skipped entirely: no native ad, no onAdViewAttached, and no
        // listeners.
        val adTarget = adItem.refersTo ?: return
        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        adEventHandler.onAdViewAttached(ad, itemView)
        adView.bind(adItem, section)
        // A click listener is set only when there is no wrapper and the target is not a DFP custom
        // template ad. Otherwise the listener is cleared, so one from an earlier bind does not
        // carry over.
        if (nativeAdView == null && !adTarget.isDfpCustomTemplateAd) {
            adView.setOnClickListener { onAdClick(ad, it) }
        } else {
            adView.setOnClickListener(null)
        }
        // Both session callbacks are replaced on every bind, so they always report the ad bound
        // most recently.
        adView.onSessionBegun = { adEventHandler.onAdImpression(ad) }
        adView.onSessionEnded = { adEventHandler.onAdViewDetached(ad) }
    }

    companion object Factory {
        fun create(parent: ViewGroup, adEventHandler: FloaterDismissListener.AdListener2, useNativeAdView: Boolean, style: Int?): NativeAdViewHolder {
            val sidePadding = parent.context.resources.getDimensionPixelSize(R.dimen.grid_padding_side)
            val verticalPadding = parent.context.resources.getDimensionPixelSize(R.dimen.grid_padding_vertical)
            val adView = NativeAdItemView.create(parent.context, R.layout.atomic_ad_storyboard_wide, true, maxHeight = style)
            // Padding goes on exactly one view: the outer NativeAdView when wrapping, otherwise
            // the ad view. The bottom edge reuses the side padding.
            if (!useNativeAdView) {
                adView.setPadding(sidePadding, verticalPadding, sidePadding, sidePadding)
            }
            val nativeAdView = when {
                useNativeAdView -> {
                    adView.wrapInNativeAdView().apply {
                        setPadding(sidePadding, verticalPadding, sidePadding, sidePadding)
                    }
                }
                else -> null
            }
            return NativeAdViewHolder(adView, nativeAdView, adEventHandler)
        }
    }
}
