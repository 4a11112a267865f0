package app.feed.packages

import android.view.ViewGroup
import flipboard.gui.PersistentVideoAdView
import flipboard.model.Ad
import flipboard.service.AdManager2
import flipboard.service.Section
import resources.LayoutRes

/**
 * A ViewHolder that wraps a [PersistentVideoAdView] and shows the [Ad] of the bound item in it.
 */
class PersistentVideoAdViewHolder(
        private val persistentVideoAdView: PersistentVideoAdView,
        private val adManager: AdManager2, section: Section) : SectionItemViewHolder(persistentVideoAdView) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // Items bound here must be VastAdItem instances. Any other PackageItem fails the
        // cast with ClassCastException.
        val ad = (packageItem as VastAdItem).adHolder.ad
        persistentVideoAdView.bindAd(adManager, section, ad)
    }

    companion object {
        /**
         * The ad view is created from the parent's context and is not attached to parent here.
         */
        fun create(parent: ViewGroup, adManager: AdManager2, section: Section): PersistentVideoAdViewHolder {
            val persistentVideoAdView = PersistentVideoAdView(parent.context, LayoutRes.persistent_video_ad_view)
            return PersistentVideoAdViewHolder(persistentVideoAdView, adManager, section)
        }
    }
}
