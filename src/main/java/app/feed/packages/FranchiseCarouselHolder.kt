/*
 * Shows a franchise carousel package: a title and description above a horizontal list of section
 * link items. bind stores the section and the item list in lateinit fields that the inner adapter
 * reads, so bind must run before the list lays out any cell. It then tells the adapter whether any
 * item is a profile or topic link and refreshes it. Each cell is created with the stored section
 * and bound with the shared action handler.
 */
package app.feed.packages

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.SectionItemActions
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.Section
import util.ViewUtils

class FranchiseCarouselHolder(
        parent: ViewGroup,
        private val actionHandler: SectionItemActions
) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_franchise_carousel_gateway, parent, false)) {
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>
    private lateinit var section: Section
    private val itemPaddingPx: Int by lazy { itemView.context.resources.getDimensionPixelSize(R.dimen.package_franchise_carousel_item_spacing) }
    private val adapter = CarouselAdapter()
    private val titleView: TextView = itemView.findViewById(R.id.package_franchise_carousel_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_franchise_carousel_description)
    private val itemList: RecyclerView = itemView.findViewById(R.id.package_franchise_carousel_item_list)

    init {
        itemList.layoutManager = LinearLayoutManager(itemList.context, LinearLayoutManager.HORIZONTAL, false)
        itemList.adapter = adapter
        // Every cell gets right spacing, and only the first also gets left spacing. With 8px
        // spacing and three cells, that gives 8px before the first cell, 8px between each pair and
        // 8px after the last.
        itemList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = itemPaddingPx
                }
                outRect.right = itemPaddingPx
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section
        // Both casts throw ClassCastException unless the package item is a FranchiseCarouselItem
        // that also implements ItemListProvider.
        val carouselItem = packageItem as FranchiseCarouselItem
        ViewUtils.setTextOrHide(titleView, carouselItem.title)
        ViewUtils.setTextOrHide(descriptionView, carouselItem.text)
        this.sectionLinkItems = (packageItem as ItemListProvider).items
        // The flag is computed over the whole list and passed to every cell, so a single profile
        // or topic link changes how all cells bind.
        val hasProfileOrTopic = sectionLinkItems.any { linkItem ->
            linkItem is SectionLinkItem<*> && (linkItem.feedType == "profile" || linkItem.feedType == "topic")
        }
        adapter.setHasProfileOrTopic(hasProfileOrTopic)
        // The list is replaced wholesale, so the adapter is refreshed in full rather than per
        // item.
        adapter.notifyDataSetChanged()
    }

    inner class CarouselAdapter : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {
        private var hasProfileOrTopic: Boolean = false

        fun setHasProfileOrTopic(value: Boolean) {
            hasProfileOrTopic = value
        }

        override fun onBindViewHolder(carouselViewHolder: FranchiseCarouselViewHolder, i: Int) {
            val linkItem = sectionLinkItems[i]
            carouselViewHolder.bindSectionLinkItem(linkItem, actionHandler, hasProfileOrTopic, "ngl_carousel")
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FranchiseCarouselViewHolder {
            return FranchiseCarouselViewHolder.create(section, viewGroup)
        }

        override fun getItemCount() = sectionLinkItems.size
    }
}
