/*
 * Shows a list of TocSection tiles in a vertical grid inside a RecyclerView it creates and
 * exposes, for the caller to place in a layout. setSections replaces the whole list, and taps on a
 * tile are forwarded to onClickSection. The column count is fixed once at construction from the
 * available width. Each tile's color cycles through SectionActions.colors by its position.
 */
package app.toc

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.TocRowView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import res.DimenRes

class TocSectionGrid(
    context: Context,
    private val onClickSection: (TocSection) -> Unit,
) {

    /**
     * Backing list read by the adapter for count and binding; it is only changed in setSections.
     */
    private val items: ArrayList<SectionHolder> = ArrayList()

    fun setSections(tocSections: List<TocSection>) {
        items.clear()
        items.addAll(
            tocSections.map {
                SectionHolder(it)
            }
        )
        // The whole list is replaced, so every row is rebound rather than tracking individual
        // changes.
        adapter.notifyDataSetChanged()
    }

    val recyclerView: RecyclerView = RecyclerView(context)

    private val adapter: SectionAdapter = SectionAdapter()

    /**
     * This block must stay below the recyclerView and adapter properties, since Kotlin initializes
     * them in textual order.
     */
    init {
        // Tablets lay out within a fixed table-of-contents width; phones use the full screen
        // width.
        val viewWidth = if (FlipboardManager.instance.isTablet) {
            context.resources.getDimensionPixelSize(DimenRes.toc_tablet_width)
        } else {
            context.resources.displayMetrics.widthPixels
        }
        // As many columns as tiles fit into the available width
        val columns = viewWidth / context.resources.getDimensionPixelSize(DimenRes.toc_tile_width)
        // Integer division drops the remainder, e.g. a 1080 px width with 320 px tiles gives 3
        // columns.
        recyclerView.layoutManager = GridLayoutManager(context, columns, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(
            GridSpacingDecoration(context, columns)
        )
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SectionViewHolder) {
                holder.bind(items[position], position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return SectionViewHolder(parent)
        }
    }

    private inner class SectionViewHolder(
        parent: ViewGroup,
    ) : RecyclerView.ViewHolder(TocRowView(parent.context)) {

        /**
         * Set by bind, which RecyclerView calls before the row is shown, so the click handler can
         * read it.
         */
        private lateinit var item: SectionHolder

        private val rowView: TocRowView = itemView as TocRowView

        init {
            rowView.setOnClickListener(::onRowClicked)
        }

        private fun onRowClicked(view: View) {
            onClickSection(item.tocSection)
        }

        fun bind(item: SectionHolder, position: Int) {
            this.item = item
            // The color depends on the position rather than the section, e.g. position 5 with four
            // colors uses index 1, the second color.
            val colorRes = SectionActions.colors[position % SectionActions.colors.size]
            rowView.bind(
                item.tocSection,
                colorRes,
            )
        }
    }
}
