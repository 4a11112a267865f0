package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.section.ItemTextFormatter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The plain item views: the item's image above its title and byline. A child with the id
 * content_card (from the view's layout) becomes the card that holds them.
 */
abstract class BasicItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), ItemView {

    protected val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    protected val titleView = FLTextView(context)
    protected val subtitleView = FLTextView(context)
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    protected var feedItem: FeedItem? = null
        private set
    protected var section: Section? = null
        private set

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        column.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        titleView.setPadding(padding, padding / 2, padding, 0)
        titleView.maxLines = 3
        column.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        subtitleView.setPadding(padding, 0, padding, padding / 2)
        subtitleView.maxLines = 2
        column.addView(subtitleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val card = findViewById<ViewGroup>(R.id.content_card)
        if (card != null && card !== column.parent) {
            removeView(column)
            card.addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        this.section = section
        if (item != null) {
            // The page opens the item that the tapped view's tag holds.
            tag = item
            show(item)
        }
    }

    /** Fills the views for [item]; subclasses add what their kind of item has. */
    protected open fun show(item: FeedItem) {
        val image = item.availableImage
        imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) {
            ImageManager.create(context).loadImage(image).into(imageView)
        }
        setText(titleView, ItemTextFormatter.getTitle(item))
        setText(subtitleView, ItemTextFormatter.getSubtitle(item))
    }

    protected fun setText(view: FLTextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The item as a whole is the only clickable part (index 0). */
    override fun setClickListener(index: Int, listener: View.OnClickListener) {
        if (index == 0) {
            setOnClickListener(listener)
        }
    }

    /** Light text for items laid over dark backgrounds. */
    fun setInverted(inverted: Boolean) {
        titleView.applyInverted(inverted)
        subtitleView.applyInverted(inverted)
    }

    /** Full bleed: the image fills the area edge to edge, the text over its lower part. */
    fun setIsFullBleed(fullBleed: Boolean) {
        val padding = if (fullBleed) 0 else (8 * resources.displayMetrics.density).toInt()
        column.setPadding(padding, padding, padding, padding)
        imageView.scaleType = if (fullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }
}
