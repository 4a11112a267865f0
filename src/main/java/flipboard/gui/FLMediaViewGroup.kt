/*
 * Lays out up to four FLMediaView children in fixed cells and loads one image into each. setImages
 * and setMedia both trim their input to four and hand off to bindViews, which adds child views as
 * needed but never removes any: surplus ones are cleared and set GONE. Measure and layout then
 * walk only the non-GONE views and pair each with the cell that cells() returns for that count.
 * The active flag is kept so views bound later start in the same state, and the foreground
 * drawable is drawn after the children, sized to the group in onLayout.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.util.ImageManager

/**
 * Shows up to four images: one fills the group, two sit side by side, three put one large image
 * beside two stacked ones, four make a 2x2 grid. Each image is an [FLMediaView]; a foreground
 * drawable may be drawn over the whole group.
 */
class FLMediaViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    /** An image to show in the group. */
    sealed class MediaItem {
        abstract val image: ValidImage

        class Image(override val image: ValidImage) : MediaItem()

        class ImageItem(override val image: ValidImage) : MediaItem()
    }

    private val mediaViews = ArrayList<FLMediaView>()
    private var groupForeground: Drawable? = null
    private var active = false

    init {
        // ViewGroup sets the will-not-draw flag by default; clearing it lets the group's own
        // drawing run.
        setWillNotDraw(false)
    }

    /** Shows the given item images (at most four). */
    fun setImages(images: List<Image>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        // take() keeps the first four; an empty list gives a count of zero, so every existing
        // child is hidden.
        val shown = images.take(MAX_IMAGES)
        bindViews(shown.size, clickListener, longClickListener) { view, index ->
            ImageManager.create(context).loadImage(shown[index]).intoMediaView(view)
        }
    }

    fun setMedia(items: List<MediaItem>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        val shown = items.take(MAX_IMAGES)
        bindViews(shown.size, clickListener, longClickListener) { view, index ->
            ImageManager.create(context).loadValidImage(shown[index].image).intoMediaView(view)
        }
    }

    fun setMediaItems(items: List<MediaItem>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) =
        setMedia(items, clickListener, longClickListener)

    /**
     * load is given each shown view with its index into the trimmed list.
     */
    private fun bindViews(count: Int, clickListener: OnClickListener?, longClickListener: OnLongClickListener?,
                          load: (FLMediaView, Int) -> Unit) {
        // Children are only added, never removed: after a four-image call and then a two-image
        // call, four views remain, and the last two are cleared and GONE.
        while (mediaViews.size < count) {
            val view = FLMediaView(context)
            mediaViews.add(view)
            addView(view)
        }
        mediaViews.forEachIndexed { index, view ->
            if (index < count) {
                view.visibility = View.VISIBLE
                // Drops the previous image, any tap-to-load request and the remembered source size
                // before the new image is bound.
                view.clear()
                view.setActive(active)
                view.setOnClickListener(clickListener)
                view.setOnLongClickListener(longClickListener)
                // View.setOnClickListener makes the view clickable even for a null listener, so a
                // missing listener has to be turned off explicitly; the same holds for long
                // clicks.
                if (clickListener == null) view.isClickable = false
                if (longClickListener == null) view.isLongClickable = false
                load(view, index)
            } else {
                view.clear()
                view.visibility = View.GONE
            }
        }
        requestLayout()
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        // Detaches the old drawable so it no longer invalidates this view; the new one calls back
        // here, which verifyDrawable accepts.
        groupForeground?.callback = null
        groupForeground = drawable
        drawable?.callback = this
        invalidate()
    }

    fun setActive(active: Boolean) {
        this.active = active
        mediaViews.forEach { it.setActive(active) }
    }

    /**
     * Keeps creation order, and bindViews hides only the tail, so index i here is the i-th shown
     * image and matches cells()[i].
     */
    private val visibleViews: List<FLMediaView>
        get() = mediaViews.filter { it.visibility != View.GONE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no height bound the group is square: a width of 600 and an unspecified height
        // measure as 600 x 600.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) width else MeasureSpec.getSize(heightMeasureSpec)
        val cells = cells(width, height)
        visibleViews.forEachIndexed { index, view ->
            val cell = cells[index]
            // Each child is forced to exactly its cell's width and height, whatever it would
            // measure on its own.
            view.measure(MeasureSpec.makeMeasureSpec(cell[2] - cell[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cell[3] - cell[1], MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Cells are recomputed from the size actually assigned, which can differ from the size
        // measured.
        val cells = cells(r - l, b - t)
        visibleViews.forEachIndexed { index, view ->
            val cell = cells[index]
            view.layout(cell[0], cell[1], cell[2], cell[3])
        }
        groupForeground?.setBounds(0, 0, r - l, b - t)
    }

    /** Left, top, right, bottom of each visible image's cell. */
    private fun cells(width: Int, height: Int): List<IntArray> {
        // Halves round down and the right or bottom cells take the remainder: a width of 101 gives
        // a left cell from 0 to 50 and a right cell from 50 to 101.
        val halfW = width / 2
        val halfH = height / 2
        return when (visibleViews.size) {
            0 -> emptyList()
            1 -> listOf(intArrayOf(0, 0, width, height))
            2 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(halfW, 0, width, height))
            // The first image fills the left half at full height; the second and third stack in
            // the right half.
            3 -> listOf(intArrayOf(0, 0, halfW, height), intArrayOf(halfW, 0, width, halfH), intArrayOf(halfW, halfH, width, height))
            else -> listOf(intArrayOf(0, 0, halfW, halfH), intArrayOf(halfW, 0, width, halfH),
                intArrayOf(0, halfH, halfW, height), intArrayOf(halfW, halfH, width, height))
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children so it covers all of them.
        groupForeground?.draw(canvas)
    }

    override fun verifyDrawable(who: Drawable): Boolean = who === groupForeground || super.verifyDrawable(who)

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val foreground = groupForeground
        // Passes the group's pressed and other states to the foreground so a state-list drawable
        // can change with them.
        if (foreground != null && foreground.isStateful) foreground.state = drawableState
    }

    companion object {
        private const val MAX_IMAGES = 4
    }
}
