package flipboard.gui.item

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase

/**
 * An image shown on its own, fitted to the screen, that the user can pan and zoom. It shows
 * either an image item of a section or an image given by its url.
 */
class ImageDetailView private constructor(
    context: Context,
    val section: Section?,
    val item: FeedItem?,
    val imageUrl: String?
) : ImageViewTouch(context, null) {

    /** Shows the item's image; section is the section the item was opened from. */
    constructor(context: Context, section: Section?, item: FeedItem) : this(context, section, item, null)

    /** Shows the image at url; section is the section it was opened from, if any. */
    constructor(context: Context, url: String, section: Section?) : this(context, section, null, url)

    init {
        displayType = ImageViewTouchBase.DisplayType.FIT_TO_SCREEN
        val request = ImageManager.create(context)
        if (item != null) {
            request.loadImage(item.getAvailableImage()).fitInsideBounds().into(this)
        } else {
            request.loadUrl(imageUrl).fitInsideBounds().into(this)
        }
    }

    /** The listener is told of a single tap on the image (one not part of a double tap). */
    fun setOnSingleTapListener(listener: OnImageViewTouchSingleTapListener?) {
        setSingleTapListener(listener)
    }
}
