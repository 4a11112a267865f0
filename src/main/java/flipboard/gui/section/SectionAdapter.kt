/*
 * Binds a list of section rows to a RecyclerView, using each row's type to choose between a header
 * view and a content view. Header rows are bound as ActionItem, showing a title and an optional
 * action label that runs doAction. Content rows are bound either as SectionAction, a plain
 * icon-and-text row, or as SectionItemArgs, which loads an image, may show a tweet badge and a
 * tinted right-hand button, and routes clicks to openItem and onButtonRightClick. Views are
 * recycled, so both content branches set the visibility of every optional view they use.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import flipboard.util.ImageManager
import res.R
import ui.ColorFilterUtil
import ui.getColorCompat
import ui.setTextOrGone

class SectionAdapter : RecyclerView.Adapter<SectionAdapter.ItemViewHolder>() {

    /**
     * Rows are shown in list order. Replacing this list does not notify the RecyclerView, so the
     * caller must call a notify method afterwards.
     */
    var items: List<SectionItemBase> = emptyList()

    /**
     * The row's type must be ITEM_TYPE_HEADER or ITEM_TYPE_CONTENT. Any other value makes
     * onCreateViewHolder throw.
     */
    override fun getItemViewType(position: Int) = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder = when (viewType) {
        ITEM_TYPE_HEADER -> HeaderViewHolder(parent)
        ITEM_TYPE_CONTENT -> ContentViewHolder(parent)
        else -> throw IllegalArgumentException("Unknown view type: $viewType")
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each subclass casts the row to the type its layout expects.
         */
        abstract fun bind(item: SectionItemBase)
    }

    private class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)
    ) {
        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        override fun bind(item: SectionItemBase) {
            // A header-type row that is not an ActionItem fails here with a ClassCastException.
            val headerItem = item as ActionItem

            titleView.text = headerItem.title
            actionView.setTextOrGone(headerItem.subtitle)
            // The listener is replaced on every bind, so a recycled header runs the current row's
            // action and not an earlier one.
            actionView.setOnClickListener { onHeaderActionClick(headerItem, it) }
        }

        private fun onHeaderActionClick(headerItem: ActionItem, view: View) {
            headerItem.doAction.invoke()
        }
    }

    private class ContentViewHolder(parent: ViewGroup) : ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
    ) {
        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionView: ImageView = itemView.findViewById(R.id.list_item_action)

        override fun bind(item: SectionItemBase) {
            // A content-type row that is neither SectionAction nor SectionItemArgs binds nothing
            // and keeps whatever the previous row left in these views.
            if (item is SectionAction) {
                // The row's position value is used as the drawable resource id for the icon.
                iconView.setImageResource(item.position)
                badgeView.visibility = View.GONE
                titleView.text = item.actionName
                descriptionView.setTextOrGone(item.label)
                actionView.visibility = View.GONE
                itemView.setOnClickListener { onItemClick(item, it) }
            } else if (item is SectionItemArgs) {
                val context = itemView.context
                // The placeholder shows while loading. clipRound adds a circle crop before the
                // image source is chosen.
                var request = ImageManager.create(context).withPlaceholderResource(item.placeholderResId)
                if (item.clipRound) {
                    request = request.circleCrop()
                }

                // When validImage is present, it is loaded in place of image.
                if (item.validImage != null) {
                    request.loadValidImage(item.validImage).into(iconView)
                } else {
                    request.loadImage(item.image).into(iconView)
                }

                // The tweet badge shows only for rows of the "twitter" service; any other row hides
                // it so a reused view drops an old badge.
                if (item.service == "twitter") {
                    badgeView.setAttribution(AttributionBadgeView.Type.TWEET)
                    badgeView.visibility = View.VISIBLE
                } else {
                    badgeView.visibility = View.GONE
                }

                titleView.text = item.title
                descriptionView.setTextOrGone(item.description)
                itemView.setOnClickListener { onFeedClick(item, it) }
                // buttonRightId is a drawable resource id, and 0 means no action icon;
                // buttonRightColorId is a color resource id, and 0 leaves the icon untinted.
                if (item.buttonRightId != 0) {
                    var badgeDrawable: Drawable? = ContextCompat.getDrawable(itemView.context, item.buttonRightId)
                    // Tinting is skipped when the drawable can't be resolved. A null drawable
                    // still clears the action image, and the view stays visible.
                    if (badgeDrawable != null && item.buttonRightColorId != 0) {
                        badgeDrawable = ColorFilterUtil.tint(badgeDrawable, itemView.context.getColorCompat(item.buttonRightColorId))
                    }
                    actionView.setImageDrawable(badgeDrawable)
                    actionView.visibility = View.VISIBLE
                } else {
                    actionView.visibility = View.GONE
                }

                // The listener is attached even while the view is hidden, and a null
                // onButtonRightClick makes a click do nothing.
                actionView.setOnClickListener { onBadgeClick(item, it) }
            }
        }

        /**
         * This is reached only from the SectionAction branch, so the cast holds.
         */
        private fun onItemClick(item: SectionItemBase, view: View) {
            (item as SectionAction).doAction.invoke()
        }

        /**
         * This is set only in the SectionItemArgs branch, so the cast holds.
         */
        private fun onFeedClick(item: SectionItemBase, view: View) {
            (item as SectionItemArgs).openItem.invoke()
        }

        /**
         * The safe call makes a click do nothing when the row has no right-button handler.
         */
        private fun onBadgeClick(item: SectionItemBase, view: View) {
            (item as SectionItemArgs).onButtonRightClick?.invoke()
        }
    }

    companion object {
        /**
         * These must match the type values carried by the rows in items.
         */
        private const val ITEM_TYPE_HEADER = 0
        private const val ITEM_TYPE_CONTENT = 1
    }
}
