/*
 * Displays search results in a RecyclerView, picking one of several row layouts for each entry by
 * its viewType and passing row clicks to callbacks given to the constructor. The adapter owns one
 * list, items. setItems replaces it, addItems appends to it and insertMoreItems splices into it,
 * and each one then sends the matching change notification so RecyclerView can animate.
 * onCreateViewHolder picks a holder class from the view type, and onBindViewHolder casts the entry
 * at that position to the type that holder expects. Holders set their click listener once when
 * created and read the item saved by their latest bind, so a recycled holder acts on the row it
 * currently shows.
 */
package app.search.results

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.R
import app.feed.ActivityUtils
import util.ColorFilterUtil
import util.StringFormatter
import util.ViewUtils
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.ItemTextFormatter
import flipboard.gui.section.SectionItemNavigator
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * Row click listeners call these callbacks, except reachEndOfList, which binding calls. The Int
 * given to seeMoreSearch, seeMoreSocial and onItemClicked is the row's adapter position at click
 * time.
 */
internal class SearchResultsAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list is replaced as a whole rather than changed in place, and each write goes through
     * one of the three methods below, which follow the change with a notification.
     */
    private var items: List<SearchListItem> = emptyList()

    internal fun addItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        // oldSize is read before items is reassigned, so the inserted range starts right after the
        // existing rows. For example, 10 rows plus 5 added notifies positions 10 through 14, and
        // an empty addition notifies an empty range.
        val oldSize = itemCount
        items = ArrayList<SearchListItem>().apply {
            addAll(items)
            addAll(addedItems)
        }
        notifyItemRangeInserted(oldSize, addedItems.size)
        return items
    }

    /**
     * Replaces the single entry at index with moreItems and returns the new list. While apply
     * runs, items and itemCount still refer to the old list.
     */
    internal fun insertMoreItems(moreItems: List<SearchListItem>, index: Int): List<SearchListItem> {
        items = ArrayList<SearchListItem>().apply {
            addAll(items.take(index))
            addAll(moreItems)
            // Example: old size 5, index 2 and three new entries give take(2) = entries 0 and 1,
            // then the three new ones, then takeLast(5 - 3 = 2) = entries 3 and 4. That is seven
            // rows, with old entry 2 dropped. index must be below the old size, because takeLast
            // rejects a negative count.
            addAll(items.takeLast(itemCount - (index + 1)))
        }
        // The removal is reported before the insertion at the same index, in the same order as the
        // splice, so RecyclerView's positions line up.
        notifyItemRemoved(index)
        notifyItemRangeInserted(index, moreItems.size)
        return items
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row, so no per-row
     * animation runs.
     */
    internal fun setItems(resultItems: List<SearchListItem>) {
        items = resultItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes from the entry itself, and onCreateViewHolder must map it to the
        // holder whose bind branch casts to that entry's class.
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts assume each entry's viewType maps to the holder for its class, and a mismatch
        // throws ClassCastException. Spacer, loading and placeholder holders have no branch
        // because they show fixed content.
        val item = items[position]
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(item as HeaderItem)
            }

            is SeeMoreSearchViewHolder -> {
                holder.bind(item as SeeMoreSearchItem, position)
            }

            is SeeMoreNavigateViewHolder -> {
                holder.bind(item as SeeMoreNavigateItem)
            }

            is TopicTagViewHolder -> {
                holder.bind(item as TopicTagItem, position)
            }

            is MagazineViewHolder -> {
                holder.bind(item as MagazineItem, position)
            }

            is StoryViewHolder -> {
                holder.bind(item as StoryItem, position)
            }

            is GeneralViewHolder -> {
                holder.bind(item as GeneralItem, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types as reported by SearchListItem.viewType; anything unlisted is a general result.
        return when (viewType) {
            // Types 2 and 7 have no case here, so they get GeneralViewHolder through else.
            0 -> TopicTagViewHolder(parent)
            1 -> MagazineViewHolder(parent)
            3 -> SeeMoreSearchViewHolder(parent)
            4 -> SeeMoreNavigateViewHolder(parent)
            5 -> HeaderViewHolder(parent)
            6 -> SpacerViewHolder(parent)
            8 -> LoadingViewHolder(parent)
            9 -> StoryViewHolder(parent)
            10 -> PlaceholderViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }
    }

    /**
     * This holder is nested rather than inner, like the loading, spacer and placeholder holders,
     * because it uses no adapter state or callbacks.
     */
    private class HeaderViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_header, parent, false)
    ) {
        private val titleText: TextView = itemView.findViewById(R.id.search_result_header_title)
        private val separator: View = itemView.findViewById(R.id.search_result_header_separator)

        fun bind(headerItem: HeaderItem) {
            // The title is upper-cased with the device's default locale, so the case rules follow
            // that locale.
            titleText.text = headerItem.title.uppercase(java.util.Locale.getDefault())
            separator.visibility = if (headerItem.showSeparator) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    private inner class SeeMoreSearchViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_see_more, parent, false)
    ) {
        private val text: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        private var moreItem: SeeMoreSearchItem? = null
        private var position: Int = 0

        /**
         * The listener is set once per holder. It reads moreItem from the last bind, because
         * holders are reused for other rows, and the row's current position, because rows shift
         * without a new bind when items are inserted above them.
         */
        init {
            itemView.setOnClickListener {
                moreItem?.takeIf { adapterPosition != RecyclerView.NO_POSITION }?.let {
                    if (it.isSocial) {
                        seeMoreSocial(it.query, adapterPosition)
                        it.socialId?.also { socialId ->
                            onSocialMoreItemClicked(socialId)
                        }
                    } else {
                        seeMoreSearch(it.searchType, it.query, adapterPosition)
                    }
                }
            }
        }

        /**
         * Social rows show the label as it is, while other rows format it into the see_more string
         * resource.
         */
        fun bind(moreItem: SeeMoreSearchItem, position: Int) {
            this.moreItem = moreItem
            this.position = position
            text.text = if (moreItem.isSocial) {
                moreItem.label
            } else {
                StringFormatter.format(itemView.context.resources.getString(R.string.see_more), moreItem.label)
            }
        }
    }

    private inner class SeeMoreNavigateViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_see_more, parent, false)
    ) {
        private val text: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        private var moreItem: SeeMoreNavigateItem? = null

        init {
            // Unlike the other clickable holders, this one does not check adapterPosition, because
            // its callback needs only the url of the last bound item.
            itemView.setOnClickListener {
                moreItem?.let {
                    seeMoreNavigate(it.url)
                }
            }
        }

        fun bind(moreItem: SeeMoreNavigateItem) {
            this.moreItem = moreItem
            text.text = StringFormatter.format(itemView.context.resources.getString(R.string.see_more), moreItem.label)
        }
    }

    private class LoadingViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_loading, parent, false)
    ) {
        /**
         * This holder has no bind, so the busy indicator is tinted and shown once, when the holder
         * is created, and stays that way on reuse.
         */
        init {
            val busyView: FLBusyView = itemView.findViewById(R.id.busy_container)
            val colorFilter = ColorFilterUtil.createColorFilter(parent.context, R.color.loading_indicator)
            busyView.indeterminateDrawable.colorFilter = colorFilter
            busyView.visibility = View.VISIBLE
        }
    }

    private class SpacerViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_spacer, parent, false)
    )

    private inner class TopicTagViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_topic_tag, parent, false)
    ) {
        private val tagView: TopicTagView = itemView.findViewById(R.id.search_result_topic_tag)
        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                item?.takeIf { adapterPosition != RecyclerView.NO_POSITION }?.let {
                    onItemClicked(adapterPosition, it)
                }
            }
        }

        fun bind(topicTagItem: TopicTagItem, position: Int) {
            item = topicTagItem.searchResultItem
            this.position = position
            // The result may be null. In that case the tag text is not set here and the click
            // listener ignores taps.
            item?.let {
                tagView.setTopicText(it.title)
            }
        }
    }

    private inner class MagazineViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_magazine, parent, false)
    ) {
        private val image: FLMediaView = itemView.findViewById(R.id.search_result_magazine_image_view)
        private val titleText: TextView = itemView.findViewById(R.id.search_result_magazine_title_text)
        private val authorText: TextView = itemView.findViewById(R.id.search_result_magazine_author_text)
        private val metricsText: TextView = itemView.findViewById(R.id.search_result_magazine_metrics_text)
        private var item: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                item?.takeIf { adapterPosition != RecyclerView.NO_POSITION }?.let {
                    onItemClicked(adapterPosition, it)
                }
            }
        }

        fun bind(magazineItem: MagazineItem, position: Int) {
            val searchResultItem = magazineItem.searchResultItem
            item = searchResultItem
            this.position = position

            with(itemView) {
                // Loads the cover into the media view and shows the magazine placeholder drawable
                // until it arrives.
                ImageManager.with(context)
                        .placeholder(R.drawable.magazine_placeholder)
                        .load(searchResultItem.imageURL)
                        .into(image)
            }

            titleText.text = searchResultItem.title

            // A missing author and an empty author both become null, so no "by" line is formatted
            // and setTextOrGone receives the same value in either case.
            val author = searchResultItem.magazineAuthor
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { StringFormatter.format(itemView.context.getString(R.string.item_description_magazine_by), it) }
            ViewUtils.setTextOrGone(authorText, author)

            ViewUtils.setTextOrGone(metricsText, searchResultItem.metricsDisplay)
        }
    }

    private inner class GeneralViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_general, parent, false)
    ) {
        private val image: FLMediaView = itemView.findViewById(R.id.search_result_general_image_view)
        private val titleText: UsernameTextView = itemView.findViewById(R.id.search_result_general_title_text)
        private val subtitleText: TextView = itemView.findViewById(R.id.search_result_general_subtitle_text)
        private var generalItem: GeneralItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                generalItem?.takeIf { adapterPosition != RecyclerView.NO_POSITION }?.let {
                    onItemClicked(adapterPosition, it.searchResultItem)
                }
            }
        }

        fun bind(generalItem: GeneralItem, position: Int) {
            this.generalItem = generalItem
            this.position = position

            val searchResultItem = generalItem.searchResultItem

            // Images are shown at a fixed square size, which differs for favicons.
            val imageDimenRes = if (searchResultItem.isFavicon) {
                R.dimen.search_result_favicon_size
            } else {
                R.dimen.search_result_image_size
            }
            // Assigning layoutParams back to the view after changing its width and height makes it
            // request a new layout at that size. This matters because a recycled holder may still
            // carry the size from a favicon row or a non-favicon row.
            val imageSize = itemView.context.resources.getDimensionPixelSize(imageDimenRes)
            with(image.layoutParams) {
                width = imageSize
                height = imageSize
                image.layoutParams = this
            }

            // Without a URL the placeholder is set directly, which also replaces any image left
            // from a row this holder showed before.
            if (searchResultItem.imageURL != null) {
                ImageManager.with(itemView.context).crop()
                        .placeholder(R.drawable.search_result_placeholder)
                        .load(searchResultItem.imageURL)
                        .into(image)
            } else {
                image.setImageResource(R.drawable.search_result_placeholder)
            }

            titleText.text = searchResultItem.title
            titleText.setVerifiedType(searchResultItem.verifiedType)
            ViewUtils.setTextOrGone(subtitleText, searchResultItem.description)
        }
    }

    private inner class StoryViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_story, parent, false)
    ) {
        private val image: FLMediaView = itemView.findViewById(R.id.search_result_story_image_view)
        private val titleText: TextView = itemView.findViewById(R.id.search_result_story_title_text)
        private val attributionText: TextView = itemView.findViewById(R.id.search_result_story_attribution_text)
        private var postItem: PostItem<FeedItem>? = null
        private var section: Section? = null

        init {
            itemView.setOnClickListener {
                // Opening needs both the post and its section from the latest bind, so a click
                // before any bind does nothing. The item opens with index 0 and navFrom
                // "main_search".
                val feedItem = postItem
                val sectionInstance = section
                if (feedItem != null && sectionInstance != null) {
                    with(itemView) {
                        SectionItemNavigator.openItem(
                                feedItem,
                                sectionInstance,
                                0,
                                activity = ActivityUtils.findActivity(this),
                                launchedByFlipboard = false,
                                view = this,
                                navFrom = "main_search"
                        )
                    }
                }
            }
        }

        fun bind(storyItem: StoryItem, position: Int) {
            section = storyItem.section

            val item = storyItem.postItem
            titleText.text = item.title

            // Clearing first keeps a recycled holder from showing the previous story's image when
            // this post has no images.
            image.clear()
            item.images?.firstOrNull()?.let { validImage ->
                ImageManager.with(itemView.context)
                        .load(validImage)
                        .into(image)
            }

            // postItem is assigned before the attribution is built, because the attribution reads
            // its legacyItem.
            postItem = item
            val secondaryColor = ViewUtils.getColor(itemView.context, R.attr.textSecondary)
            val attrText = ItemTextFormatter.buildAttribution(
                    itemView.context,
                    section,
                    postItem?.legacyItem,
                    secondaryColor,
                    true,
                    false,
                    false
            )

            ViewUtils.setTextOrGone(attributionText, attrText)

            // When the last row binds, reachEndOfList is posted to the view's message queue. It
            // then runs after the current bind instead of during it, so any adapter change it
            // makes does not happen while RecyclerView is binding, which RecyclerView does not
            // allow. With 20 items this fires when position 19 binds. Only story rows make this
            // check, so a list ending in another row type never triggers it.
            if (position == items.size - 1) {
                itemView.post {
                    reachEndOfList()
                }
            }
        }
    }

    /**
     * Like the spacer, this holder only inflates its layout and has no bind.
     */
    private class PlaceholderViewHolder(
            parent: ViewGroup
    ): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_search_placeholder, parent, false)
    )
}
