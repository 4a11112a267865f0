/*
 * Binds a section-grid row to three fixed tiles, each with its own image and title view found by
 * separate ids, and forwards tile clicks to the home screen's item listener. All views are
 * resolved once, when the holder is created. bind then stores the row's link list and fills the
 * tiles by index. onTileClick reads that same stored list, so a click before the first bind fails
 * on the uninitialized list.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.ValidSectionLink
import flipboard.util.ImageManager
import res.IdRes
import res.LayoutRes

class SectionGridViewHolder(parent: ViewGroup, eventHandler: HomeScreen.ItemListener) : RowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.flipboard_tv_home_section_grid_row, parent, false)) {
    private val tileViews = listOf<View>(
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_tile_1),
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_tile_2),
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_tile_3)
    )

    private val tileImageViews = listOf<FLMediaView>(
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_image_1),
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_image_2),
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_image_3)
    )

    private val tileTitleViews = listOf<TextView>(
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_title_1),
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_title_2),
        itemView.findViewById(IdRes.flipboard_tv_home_section_grid_row_title_3)
    )

    init {
        tileViews.forEachIndexed { i, it -> it.setOnClickListener { onTileClick(i, eventHandler) } }
    }

    private lateinit var sectionLinks: List<ValidSectionLink>

    override fun bind(item: TvRow) {
        // Any row other than a SectionGridRowItem fails this cast with a ClassCastException.
        this.sectionLinks = (item as SectionGridRowItem).sectionLinks

        (0..2).forEach { i ->
            val sectionLink = sectionLinks.getOrNull(i)

            // With one link, only tile 0 is shown; links past the third are never displayed.
            if (sectionLink != null) {
                // Show the tile and populate it
                tileViews[i].visibility = View.VISIBLE
                ImageManager.with(itemView.context).load(sectionLink.image).into(tileImageViews[i])
                tileTitleViews[i].text = sectionLink.title
            } else {
                // Hide the tile
                tileViews[i].visibility = View.GONE
            }
        }
    }

    private fun onTileClick(i: Int, eventHandler: HomeScreen.ItemListener) {
        val sectionLink = sectionLinks.getOrNull(i)

        if (sectionLink != null) {
            eventHandler.onSectionLinkClick(sectionLink)
        }
    }
}
