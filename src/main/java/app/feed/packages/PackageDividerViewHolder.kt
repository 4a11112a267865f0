package app.feed.packages

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.service.Section

/**
 * Shows a [DividerItem]: a full-width band one item spacing high in the package divider colour.
 */
class PackageDividerViewHolder(parent: ViewGroup) : SectionItemViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_item_spacing))
    setBackgroundColor(util.ViewUtils.getColor(context, R.color.package_divider))
}) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // The band looks the same for every divider.
    }
}
