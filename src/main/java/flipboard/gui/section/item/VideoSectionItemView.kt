/*
 * Shows a video item as a card with a thumbnail, stripped title, publisher attribution, formatted
 * duration and an overflow menu. bind fills the views from one FeedItem and wires the overflow
 * button to FeedItemActions with the section used for sharing.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.service.Section
import helpers.resolveColor
import helpers.setTextOrGone
import res.R

class VideoSectionItemView(
        context: Context
) : ConstraintLayout(context), ItemView {
    /**
     * With this view passed as the root, inflate attaches the layout and returns the root, so
     * rootView is this card itself.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.video_section_item_view, this)
    private val mediaView: FLMediaViewGroup = findViewById(R.id.item_video_media)
    private val titleView: TextView = findViewById(R.id.item_video_title)
    private val publisherView: TextView = findViewById(R.id.item_video_publisher_attribution)
    private val durationView: TextView = findViewById(R.id.item_video_playback_duration)
    private val overflowButton: ImageView = findViewById(R.id.item_video_overflow_menu)
    private lateinit var videoItem: FeedItem

    override fun getItem(): FeedItem = videoItem
    override fun getView(): VideoSectionItemView = this

    /**
     * Requires the view's context to be a FlipboardActivity. The menu offers share, flip and like,
     * and leaves out hide.
     */
    private fun onOverflowClick(item: FeedItem, section: Section, v: View) {
        FeedItemActions.showItemMenu(context as FlipboardActivity, v, item, section,
                null, null,
                showShare = true, showFlip = true, showLike = true, showHide = false
        )
    }

    /**
     * Sets this card's own top margin, so the parent must already have given it
     * MarginLayoutParams.
     */
    fun setContentTopPadding(topMargin: Int): Boolean {
        (rootView.layoutParams as MarginLayoutParams).topMargin = topMargin
        return true
    }
    /**
     * Ignored; only the overflow button gets a listener, in bind.
     */
    override fun setClickListener(id: Int, onClickListener: OnClickListener) {}

    override fun bind(section: Section?, sectionForShare: Section?, item: FeedItem?) {
        // Null input returns early and leaves whatever the previous bind showed.
        if (sectionForShare == null || item == null) {
            return
        }
        videoItem = item
        // With no available image, mediaView keeps its earlier images.
        item.availableImage?.let {
            mediaView.setImages(listOf(it), null, null)
        }
        titleView.setTextOrGone(videoItem.strippedTitle)
        val author = ItemTextFormatter.buildAttribution(context, sectionForShare, item,
                context.resolveColor(R.color.dark_gray), true, true, true)
        publisherView.setTextOrGone(author)
        val duration = videoItem.duration
        // Seconds are formatted as elapsed time, so 125 becomes 02:05; zero or a negative value
        // hides the label.
        val durationText: String? = if (duration > 0) DateUtils.formatElapsedTime(duration.toLong()) else null
        durationView.setTextOrGone(durationText)
        overflowButton.setOnClickListener { v: View -> this.onOverflowClick(item, sectionForShare, v) }

    }

    fun isFullBleed() = false
}
