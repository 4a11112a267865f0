package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import util.IntentUtil
import kotlin.math.min

/** An image item on a phone page. */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BasicItemView(context, attrs) {

    companion object {
        /**
         * Whether the item's image can fill an area of the screen (sizes as fractions of the
         * screen) without losing much: its shape is within 25% of the area's and it is at least
         * half as wide as the area.
         */
        @JvmStatic
        fun canFillArea(item: FeedItem, areaWidth: Float, areaHeight: Float): Boolean {
            val image = item.availableImage ?: return false
            val widthPx = IntentUtil.getScreenWidth() * areaWidth
            val heightPx = IntentUtil.getScreenHeight() * areaHeight
            if (widthPx <= 0f || heightPx <= 0f || image.original_width <= 0 || image.original_height <= 0) {
                return false
            }
            val imageRatio = image.aspectRatio()
            val areaRatio = widthPx / heightPx
            val fit = min(imageRatio / areaRatio, areaRatio / imageRatio)
            return fit >= 0.75f && image.original_width >= widthPx / 2
        }
    }
}
