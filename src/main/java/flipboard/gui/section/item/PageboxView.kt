/*
 * Builds a vertical box with a title row on top; a subclass's init then adds the container that
 * holds the tiles below it. Data arrives in one of two ways: setPagebox passes a SidebarGroup, or
 * a subclass calls showEntries after bind. Either way the title is set and one newly built tile
 * per entry is handed to the subclass's showTiles. bind itself only records the item and section
 * and draws nothing.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.gui.FLTextView
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A page box: a titled group of sections to visit, each a tile with its picture and name; a tap
 * opens that section. Subclasses arrange the tiles.
 */
abstract class PageboxView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), PageboxItem {

    protected val titleView = FLTextView(context)
    private var feedItem: FeedItem? = null
    protected var section: Section? = null
        private set
    /**
     * Twelve density-independent pixels, converted to device pixels; each tile uses half of this
     * on every side.
     */
    protected val padding = (12 * resources.displayMetrics.density).toInt()

    init {
        orientation = VERTICAL
        titleView.setPadding(padding, padding, padding, padding / 2)
        addView(titleView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        this.section = section
    }

    override fun setPagebox(sidebarGroup: SidebarGroup?) {
        // A null group leaves the box as it was.
        val group = sidebarGroup ?: return
        showEntries(group.title, group.items.orEmpty())
    }

    /** Shows [title] over one tile per entry. */
    protected fun showEntries(title: String?, entries: List<FeedItem>) {
        titleView.text = title
        // A null or blank title hides the row, so the tiles start at the top of the box.
        titleView.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
        showTiles(entries.map { createTile(it) })
    }

    /** Places the tiles; earlier tiles are replaced. */
    protected abstract fun showTiles(tiles: List<View>)

    private fun createTile(entry: FeedItem): View {
        val tile = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
        }
        val image = entry.availableImage
        if (image != null) {
            val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            // Each picture gets a fixed height of 96 dp and is cropped to fill it.
            tile.addView(imageView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (96 * resources.displayMetrics.density).toInt()))
            ImageManager.create(context).loadImage(image).into(imageView)
        }
        val name = FLTextView(context).apply {
            text = ItemTextFormatter.getTitle(entry)
            maxLines = 2
        }
        tile.addView(name, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val remoteId = entry.remoteid
        // An entry with a null or empty remote id gets no click listener, so tapping its tile does
        // nothing.
        if (!remoteId.isNullOrEmpty()) {
            // A tap opens the section by its id alone and passes "pagebox" as the source.
            tile.setOnClickListener { SectionNavigator.fromSectionIdOnly(remoteId).openSection(context, "pagebox") }
        }
        return tile
    }
}
