/*
 * Builds a vertical list of playable videos from one section, showing the items that come after
 * the current feed item, and keeps the list in step with that section's item events. The owner
 * calls subscribe to start listening and fill the list, setCurrentItem when the current item
 * changes, and unsubscribe to dispose the event stream. A finished fresh fetch rebuilds the whole
 * list with a header, while load-more items are appended one at a time. Both paths pass items
 * through the same playability filter. onClickVideo is given to the adapter as its click callback
 * and starts the video player.
 */
package account

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.SectionItemActions
import feed.bindTo
import feed.launchVideoPlayer
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.service.FeedUpdater
import flipboard.toolbox.usage.UsageEvent
import res.R
import rx.EmptyObserver
import io.reactivex.rxjava3.disposables.Disposable
import util.StringFormatter
import util.getColorCompat
import util.observeOnMainThread
import util.toDisplayText

class SectionVideoList(
        private val activity: FlipboardActivity,
        private val originSection: Section,
        private val sourceSection: Section?,
        private val navFrom: String,
        private var currentFeedItem: FeedItem?
) {
    private val feedAdapter: VideoListAdapter
    private val mediaPlayer: SectionItemActions
    private var subscription: Disposable? = null
    /**
     * All items and events come from sourceSection when it is given, else from originSection;
     * onClickVideo still passes both remote ids.
     */
    private val section = sourceSection ?: originSection

    val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(context.getColorCompat(R.color.background_dark))
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(DividerDecoration())
    }

    init {
        // The same SectionItemActions, built for the chosen section and this recycler view, is
        // handed to the adapter.
        mediaPlayer = SectionItemActions(activity, null, section, null, null, null, recyclerView, null, "media_player", null)
        feedAdapter = VideoListAdapter(mediaPlayer, ::onClickVideo)
        recyclerView.adapter = feedAdapter
    }

    private fun onClickVideo(item: ValidItem<FeedItem>) {
        // h264URL is preferred, and videoUrl is used only when h264URL is null.
        launchVideoPlayer(activity, originSection.remoteId, sourceSection?.remoteId, item.id, item.legacyItem,
                item.legacyItem.h264URL ?: item.legacyItem.videoUrl, navFrom, true, true, UsageEvent.PlaybackStartMethodData.item.name)
    }

    private fun onSectionEvent(event: Section.SectionItemEvent) {
        when (event) {
            is Section.SectionItemEvent.NewItem -> {
                // Only load-more items are appended here. Items from a fresh fetch are picked up
                // when FetchEnded arrives, which rebuilds the list from section.items.
                if (event.isLoadMore) {
                    val feedItem = event.item
                    // The current item is skipped, since the list shows only what follows it.
                    if (!section.shouldHideItem(feedItem) && feedItem != currentFeedItem) {
                        // A group item contributes each of its children, and a plain item
                        // contributes itself.
                        val items = feedItem.items ?: listOf(feedItem)
                        for (item in items) {
                            val videoUrlItem = item.toPlayableVideoItem()
                            if (videoUrlItem != null) {
                                feedAdapter.addVideo(videoUrlItem)
                            }
                        }
                    }
                }
            }
            is Section.SectionItemEvent.FetchEnded -> {
                if (!event.isLoadMore) {
                    setHeaderAndItems()
                }
            }
            else -> {}
        }
    }


    /**
     * indexOf gives -1 when currentFeedItem is null or not found, so the sublist then starts at 0
     * and the whole section is used. With the current item at index 3 of 10, items 4 to 9 are
     * kept.
     */
    private fun setHeaderAndItems() {
        // Playable video items that come after the current item in the section
        val sectionItems = section.items.flatMap { it.items ?: listOf(it) }
                .let { feedItems -> feedItems.subList(feedItems.indexOf(currentFeedItem) + 1, feedItems.size) }
                .filterNot { section.shouldHideItem(it) }
                .mapNotNull { it.toPlayableVideoItem() }

        // When the title exists and has display text, it is formatted into video_more_from.
        // Otherwise the plain more_videos string is used.
        val header = section.title?.let { it.toDisplayText()?.let { title -> StringFormatter.format(activity.getString(R.string.video_more_from), title) } }
                ?: activity.getString(R.string.more_videos)

        feedAdapter.setItems(currentFeedItem, sectionItems, header)
    }

    // Only non-YouTube video urls whose path ends with an allowed video file extension
    private fun FeedItem.toPlayableVideoItem(): VideoUrlItem<FeedItem>? {
        // Items that don't convert to a VideoUrlItem are dropped.
        val videoUrlItem = toVideoItem(false) as? VideoUrlItem<FeedItem> ?: return null
        // Only the URL path is checked, so a query does not affect the match. For "/a/b.mp4?x=1"
        // the path is "/a/b.mp4".
        val ext = Uri.parse(videoUrlItem.videoUrl)?.path ?: return null
        if (videoUrlItem.sourceDomain == "youtube.com") {
            return null
        }
        val allowedExtensions = AppConfig.getConfig().allowedVideoFileExtensions
        // This is a suffix test against each configured extension, and the config is read on every
        // call. An empty extension list rejects every item.
        return videoUrlItem.takeIf { allowedExtensions.any { ext.endsWith(it) } }
    }

    /**
     * With no items yet, a refresh is requested instead. The list fills only when the later
     * FetchEnded event reaches onSectionEvent, which needs subscribe to be active.
     */
    private fun refreshItems() {
        if (section.items.isNotEmpty()) {
            setHeaderAndItems()
        } else {
            FeedUpdater.refreshSection(section, false, false)
        }
    }

    fun setCurrentItem(currentFeedItem: FeedItem?) {
        this.currentFeedItem = currentFeedItem
        refreshItems()
        // Scroll to the first item again
        recyclerView.scrollToPosition(0)
    }

    fun subscribe() {
        // The subscription is made before refreshItems, so the FetchEnded event caused by the
        // refresh is observed. Events are handled on the main thread.
        subscription = section.itemEventBus.events()
                .observeOnMainThread()
                .doOnNext { onSectionEvent(it) }
                .bindTo(recyclerView)
                .subscribeWith(EmptyObserver())
        // Refresh this section
        refreshItems()
    }

    fun unsubscribe() {
        // Calling this before subscribe does nothing.
        subscription?.dispose()
    }

    /**
     * Reserves dividerHeight above every row except the first and paints a gray bar in that gap.
     */
    private inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeight = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
        private val dividerPaint = Paint().apply {
            color = activity.getColorCompat(R.color.divider_gray)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
            // With a 2px divider, the row at position 0 gets no offset and every later row gets
            // 2px on top.
            val top = if (itemPosition == 0) 0 else dividerHeight
            outRect.set(0, top, 0, 0)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                // A value above 0 skips the first row, and it also skips children with no adapter
                // position (-1), such as rows being removed.
                if (parent.getChildAdapterPosition(child) > 0) {
                    val left = 0f
                    val right = parent.width.toFloat()
                    // The bar ends at the child's top edge minus its top margin and extends
                    // dividerHeight upward, which fills the offset set in getItemOffsets.
                    val top = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin - dividerHeight.toFloat()
                    val bottom = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat()
                    c.drawRect(left, top, right, bottom, dividerPaint)
                }
            }
        }
    }
}
