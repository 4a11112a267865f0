package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/**
 * Common base class for ViewHolders that bind a PackageItem together with its Section,
 * so that the binding API stays consistent.
 */
abstract class SectionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Bind the given item and section to the ViewHolder
     *
     * @param packageItem: The PackageItem to bind
     * @param section: The Section associated with the PackageItem
     */
    abstract fun bind(packageItem: PackageItem, section: Section)
}
