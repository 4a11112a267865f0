package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.toc.MagazineListItem
import flipboard.util.ImageManager
import res.R

/**
 * One tile of the magazine grid: the magazine's (or board's) picture over a tile colour, its
 * title, and an actions button (id action_menu) shown when editing is offered.
 */
class MagazineItemView(context: Context) : FrameLayout(context) {

    private val imageView = FLMediaView(context)
    private val titleView = TextView(context)
    private val actionMenu = ImageView(context)

    init {
        val tileSize = resources.getDimensionPixelSize(R.dimen.grid_item_width)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, tileSize)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val padding = resources.getDimensionPixelSize(R.dimen.grid_padding)
        titleView.setPadding(padding, padding, padding, padding)
        titleView.setTextColor(TITLE_COLOR)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        actionMenu.id = R.id.action_menu
        actionMenu.setImageResource(R.drawable.ic_ellipsis_grey)
        actionMenu.setPadding(padding, padding, padding, padding)
        addView(actionMenu, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    /**
     * Shows [item] on the tile colour [colorRes]. The actions button is offered when
     * [showEditActions] is set and the item is a magazine or board; own magazines only while
     * [ownMagazinesVisible].
     */
    fun bind(item: MagazineListItem, ownMagazinesVisible: Boolean, showEditActions: Boolean, colorRes: Int) {
        setBackgroundColor(ContextCompat.getColor(context, colorRes))
        imageView.clear()
        val title: String?
        val imageUrl: String?
        when (item) {
            is MagazineListItem.MagazineItem -> {
                title = item.magazine.title
                imageUrl = item.magazine.imageURL
            }
            is MagazineListItem.BoardItem -> {
                title = item.tocSection.title
                imageUrl = item.tocSection.imageUrl
            }
            is MagazineListItem.HeaderItem -> {
                title = item.title
                imageUrl = null
            }
        }
        titleView.text = title
        if (imageUrl != null) ImageManager.create(context).loadUrl(imageUrl).intoMediaView(imageView)
        val editable = item is MagazineListItem.BoardItem || (item is MagazineListItem.MagazineItem && ownMagazinesVisible)
        actionMenu.visibility = if (showEditActions && editable) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TITLE_COLOR = 0xFFFFFFFF.toInt()
    }
}
