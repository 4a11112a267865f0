package app.feed.packages

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.service.Section

/**
 * Holds the place of a shadow ad ([ShadowAdItem]): an empty full-width view one item spacing high,
 * so the ad slot is kept in the list without showing anything.
 */
class SpacerViewHolder(parent: ViewGroup) : SectionItemViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_item_spacing))
}) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // Nothing is shown for a shadow ad.
    }
}
