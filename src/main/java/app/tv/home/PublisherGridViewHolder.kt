/*
 * Binds a publisher-grid row to four fixed tiles, each showing one section link's image and title,
 * and reports tile clicks to the home screen's item listener. The tile views and their image and
 * title children are looked up once, when the holder is created. The click listeners capture only
 * a tile index. bind stores the row's link list, and onTileClick later reads from that list by
 * index, so bind must run before any click.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.ValidSectionLink
import flipboard.util.ImageManager
import res.IdRes
import res.LayoutRes

class PublisherGridViewHolder(parent: ViewGroup, eventHandler: HomeScreen.ItemListener) : RowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.flipboard_tv_home_publisher_grid_row, parent, false)) {
    private val tileViews = listOf<View>(
        itemView.findViewById(IdRes.flipboard_tv_home_publisher_grid_row_tile_1),
        itemView.findViewById(IdRes.flipboard_tv_home_publisher_grid_row_tile_2),
        itemView.findViewById(IdRes.flipboard_tv_home_publisher_grid_row_tile_3),
        itemView.findViewById(IdRes.flipboard_tv_home_publisher_grid_row_tile_4)
    )

    private val tileImageViews = tileViews.map { it.findViewById<ImageView>(IdRes.flipboard_tv_home_publisher_grid_row_tile_image) }

    private val tileTitleViews = tileViews.map { it.findViewById<TextView>(IdRes.flipboard_tv_home_publisher_grid_row_tile_title) }

    init {
        // Listeners are set once per holder and capture the index, not the link, so a rebound
        // holder reports links from the row it currently shows.
        tileViews.forEachIndexed { i, it -> it.setOnClickListener { onTileClick(i, eventHandler) } }
    }

    private lateinit var sectionLinks: List<ValidSectionLink>

    override fun bind(item: TvRow) {
        this.sectionLinks = (item as PublisherGridRow).sectionLinks

        (0..3).forEach { i ->
            val sectionLink = sectionLinks.getOrNull(i)

            // With two links, tiles 0 and 1 are filled and tiles 2 and 3 are hidden; any links
            // past the fourth are never shown.
            if (sectionLink != null) {
                // Show the tile and populate it
                tileViews[i].visibility = View.VISIBLE
                ImageManager.with(itemView.context).load(sectionLink.image).into(tileImageViews[i])
                tileTitleViews[i].text = sectionLink.title
            } else {
                // Hide the tile
                tileViews[i].visibility = View.INVISIBLE
            }
        }
    }

    private fun onTileClick(i: Int, eventHandler: HomeScreen.ItemListener) {
        val sectionLink = sectionLinks.getOrNull(i)

        // Ignores clicks on an index that has no link in the current list.
        if (sectionLink != null) {
            eventHandler.onSectionLinkClick(sectionLink)
        }
    }
}
