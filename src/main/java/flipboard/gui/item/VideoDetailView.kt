package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * The detail page of a video item: the video's still image behind the page's toolbar and play
 * button (both from the layout); the screen plays the video when the button is clicked.
 */
class VideoDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val stillView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    /** The item shown, once set. */
    var feedItem: FeedItem? = null
        private set

    init {
        addView(stillView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setItem(item: FeedItem) {
        feedItem = item
        val image = item.getPosterImage() ?: item.getAvailableImage()
        ImageManager.create(context).loadImage(image).into(stillView)
    }
}
