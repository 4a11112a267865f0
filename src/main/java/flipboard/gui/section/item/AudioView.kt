package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.model.FeedItem

/** An audio item: its artwork (when shown), title and byline. */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BasicItemView(context, attrs) {

    private var showImage = true

    /** Whether to show the artwork, and whether the view fills its area edge to edge. */
    fun configure(showImage: Boolean, fullBleed: Boolean) {
        this.showImage = showImage
        setIsFullBleed(fullBleed)
        if (!showImage) {
            imageView.visibility = View.GONE
        }
    }

    override fun show(item: FeedItem) {
        super.show(item)
        if (!showImage) {
            imageView.visibility = View.GONE
        }
    }
}
