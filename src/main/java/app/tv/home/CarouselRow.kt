/*
 * Shows one horizontal row of video cards inside the home list. bind copies the row's videos into
 * a list the inner adapter reads from, and stores the section id that each card click passes to
 * the listener. The inner adapter reports the row's kind as every item's view type and turns it
 * back into a kind to choose the large or small card layout. The item decoration adds spacing at
 * both ends of the row, and its size also depends on the kind.
 */
package app.tv.home

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.formatRelativeTime
import extensions.setTextOrGone
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.tv.TvAdapter
import flipboard.util.ImageManager

/**
 * The default recyclerView is created here and passed up as the holder's item view, so the row
 * itself is the horizontal list.
 */
class CarouselRow(
        parent: ViewGroup,
        private val eventHandler: HomeScreen.ItemListener,
        private val viewType: TvAdapter.Row.RowKind,
        recyclerView: RecyclerView = RecyclerView(parent.context)) : RowViewHolder(recyclerView) {


    private val adapter = CarouselAdapter()
    /**
     * The adapter, the decoration and the card holders all read this list. bind replaces its
     * contents rather than the list, so all three keep seeing the same instance.
     */
    private val videos = mutableListOf<VideoItem<FeedItem>>()
    /**
     * Set by bind and read on each card click, so a click before the first bind would fail on the
     * uninitialised property.
     */
    private lateinit var sectionId: String
    /**
     * Pixel size of a dimension resource picked by the row kind: the large variant for
     * ITEM_CAROUSEL_LARGE and the small one for every other kind. It is resolved once, on first
     * use by the decoration.
     */
    private val itemWidth: Lazy<Int> = lazy {
        itemView.context.resources.getDimensionPixelSize(
                if (viewType === TvAdapter.Row.RowKind.ITEM_CAROUSEL_LARGE) {
                    R.dimen.tv_home_item_carousel_padding_large
                } else {
                    R.dimen.tv_home_item_carousel_padding_small
                }
        )
    }
    private val itemSpacing: Int
        get() = computeItemSpacing()

    init {
        recyclerView.apply {

            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            this.adapter = this@CarouselRow.adapter


            // Pads only the outer ends of the row: position 0 gets the spacing on its left, the
            // last index gets it on its right, and all others get none. A lone item matches the
            // first branch and gets only the left spacing. A view with no adapter position (-1)
            // gets none.
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    if (position == 0) {
                        outRect.set(itemSpacing, 0, 0, 0)
                    } else if (position == videos.lastIndex) {
                        outRect.set(0, 0, itemSpacing, 0)
                    }
                }
            })
        }
    }

    private fun computeItemSpacing(): Int {
        return itemWidth.value
    }

    /**
     * The cast assumes this holder is bound only with VideoRow items; any other TvRow throws
     * ClassCastException.
     */
    override fun bind(item: TvRow) {
        val row = item as VideoRow
        videos.clear()
        videos.addAll(row.videos)
        // Redraws every card from the new list, since no per-item diff is computed.
        adapter.notifyDataSetChanged()
        sectionId = row.sectionId
    }

    /**
     * Maps the two carousel kinds to their card layouts; any other kind throws.
     */
    fun createItemViewHolder(rowKind: TvAdapter.Row.RowKind, parent: ViewGroup): VideoItemViewHolder {
        val resource = when (rowKind) {
            TvAdapter.Row.RowKind.ITEM_CAROUSEL_LARGE -> {
                R.layout.tv_home_item_carousel_large
            }
            TvAdapter.Row.RowKind.ITEM_CAROUSEL_SMALL -> {
                R.layout.tv_home_item_carousel_small
            }
            else -> {
                throw IllegalArgumentException("View type ($rowKind) is not recognized!")
            }
        }
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)
        return VideoItemViewHolder(view)

    }

    inner class CarouselAdapter : RecyclerView.Adapter<VideoItemViewHolder>() {

        override fun onBindViewHolder(holder: VideoItemViewHolder, position: Int) {
            holder.bind(videos[position])
        }

        /**
         * The second parameter carries the view type from getItemViewType, which is the row kind's
         * ordinal, so values()[ordinal] recovers that kind. For example, ITEM_CAROUSEL_SMALL's
         * ordinal maps back to ITEM_CAROUSEL_SMALL and the small card layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, position: Int) = TvAdapter.Row.RowKind.values()[position].let { rowKind ->
            when (rowKind) {
                TvAdapter.Row.RowKind.ITEM_CAROUSEL_LARGE,
                TvAdapter.Row.RowKind.ITEM_CAROUSEL_SMALL -> {
                    createItemViewHolder(rowKind, parent)
                }
                else -> {
                    throw IllegalArgumentException("View type ($position) is not recognized!")
                }
            }
        }


        override fun getItemCount(): Int {
            return videos.size
        }

        /**
         * Every card in one row shares the row's kind, so all positions return the same type.
         */
        override fun getItemViewType(position: Int): Int {
            return viewType.ordinal
        }
    }

    inner class VideoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_image)
        private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_title)
        private val durationView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_duration)
        private val publisherView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_title)
        /**
         * These two views are nullable because findViewById returns null when a card layout lacks
         * them; bind skips whichever is absent.
         */
        private val publisherImageView: FLMediaView? = itemView.findViewById(R.id.tv_home_item_carousel_publisher_image)
        private val dateView:TextView? = itemView.findViewById(R.id.tv_home_item_carousel_time)
        private lateinit var videoItem: VideoItem<FeedItem>

        init {
            // The listener is set once per holder and reads videoItem at click time, so a recycled
            // holder reports whichever item it was last bound to.
            itemView.setOnClickListener(this@VideoItemViewHolder::onItemClick)
        }

        private fun onItemClick(view: View) {
            eventHandler.onItemClick(videoItem, sectionId, view)
        }

        fun bind(item: VideoItem<FeedItem>) {
            videoItem = item
            val context = itemView.context
            ImageManager.with(context).load(item.image).into(imageView)
            titleView.text = item.title
            publisherView.text = item.authorSectionLink?.title

            // formatElapsedTime treats the value as seconds, so 125 becomes 2:05. A null duration
            // leaves the text null and the view is hidden.
            val durationText = item.duration?.let {
                DateUtils.formatElapsedTime(it.toLong())
            }
            if(durationText.isNullOrBlank()) {
                durationView.visibility = View.GONE
            } else {
                durationView.visibility = View.VISIBLE
                durationView.text = durationText
            }
            publisherImageView?.apply {
                //hide if no url.
                if(item.authorSectionLink?.image!=null) {
                    visibility = View.VISIBLE
                    ImageManager.with(context).load(item.authorSectionLink?.image).into(this)
                } else {
                    visibility = View.GONE
                }
            }
            // The relative date is passed on, or null when dateCreated is null.
            dateView?.let {
                it.setTextOrGone(videoItem.dateCreated?.formatRelativeTime(context, false))
            }
        }
    }


}
