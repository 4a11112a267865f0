package app.feed.packages

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * Shows the MRAID ad of an [AdItem2] in a [MraidAdItemView]. A full-page container fills the
 * list's height; the others wrap the ad.
 */
class AdContainerViewHolder private constructor(private val adView: MraidAdItemView) : SectionItemViewHolder(adView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as AdItem2).adHolder.ad
        adView.bind(section, section, ad.item)
    }

    companion object Factory {
        fun create(parent: ViewGroup, adManager: AdManager2, fullPage: Boolean = false): AdContainerViewHolder {
            val adView = MraidAdItemView(parent.context)
            val height = if (fullPage) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            adView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            return AdContainerViewHolder(adView)
        }
    }
}
