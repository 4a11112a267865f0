package flipboard.gui

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import flipboard.util.ImageManager

/**
 * A frame that shows one image (or animated drawable) in an inner [ImageView], created on first
 * use. It keeps the source size it was told of ([setSize]) so a wrap-content side follows the
 * image's aspect ratio, shows a small progress bar while a download reports progress, and holds a
 * request that was not in the cache to load it when tapped ([setOnDemandImageUrl]).
 */
class FLMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var imageView: ImageView? = null
    private var progressView: ProgressBar? = null
    private var pendingRequest: ImageManager.ImageRequest? = null
    private var pendingScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    private var sourceWidth = 0
    private var sourceHeight = 0

    /** Animated drawables only run while the view is active. */
    private var active = false

    val isActive: Boolean
        get() = active

    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        val drawable = imageView?.drawable
        if (drawable is Animatable) {
            if (active) drawable.start() else drawable.stop()
        }
    }

    /** The inner image view, added on first use. */
    val orCreateImageView: ImageView
        get() {
            return imageView ?: ImageView(context).also {
                it.scaleType = pendingScaleType
                addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                imageView = it
            }
        }

    var scaleType: ImageView.ScaleType
        get() = imageView?.scaleType ?: pendingScaleType
        @JvmName("updateScaleType")
        set(value) {
            pendingScaleType = value
            imageView?.scaleType = value
        }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        this.scaleType = scaleType
    }

    fun setDrawable(drawable: Drawable?) {
        dropPendingRequest()
        orCreateImageView.setImageDrawable(drawable)
        if (drawable is Animatable && active) drawable.start()
    }

    fun setImageDrawable(drawable: Drawable?) = setDrawable(drawable)

    fun setImageResource(resId: Int) {
        dropPendingRequest()
        orCreateImageView.setImageResource(resId)
    }

    /** The source image's size; used to keep its aspect ratio when one side wraps its content. */
    fun setSize(width: Int, height: Int) {
        if (width != sourceWidth || height != sourceHeight) {
            sourceWidth = width
            sourceHeight = height
            requestLayout()
        }
    }

    /**
     * Download progress from 0 to 1: a progress bar is shown while it is between the two and
     * removed at 1.
     */
    fun setDownloadProgress(progress: Float) {
        if (progress >= 1f || progress < 0f) {
            progressView?.visibility = View.GONE
            return
        }
        val bar = progressView ?: ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also {
            it.max = 100
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            progressView = it
        }
        bar.visibility = View.VISIBLE
        bar.progress = (progress * 100).toInt()
    }

    /**
     * A request whose image is not cached yet: it is loaded, past the cache check, when the view
     * is tapped.
     */
    fun setOnDemandImageUrl(request: ImageManager.ImageRequest) {
        pendingRequest = request
        setOnClickListener {
            val pending = pendingRequest
            if (pending != null) {
                pendingRequest = null
                setOnClickListener(null)
                isClickable = false
                pending.skipCacheCheck().intoMediaView(this)
            }
        }
    }

    /** Drops the on-demand load waiting for a tap, and with it the tap handler. */
    private fun dropPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest = null
            setOnClickListener(null)
            isClickable = false
        }
    }

    /** Removes the image, any pending on-demand load and the progress bar. */
    fun clear() {
        dropPendingRequest()
        imageView?.setImageDrawable(null)
        progressView?.visibility = View.GONE
        sourceWidth = 0
        sourceHeight = 0
    }

    fun clearImage() = clear()

    fun reset() = clear()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpec = widthMeasureSpec
        var heightSpec = heightMeasureSpec
        if (sourceWidth > 0 && sourceHeight > 0) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                var height = MeasureSpec.getSize(widthMeasureSpec) * sourceHeight / sourceWidth
                if (heightMode == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                var width = MeasureSpec.getSize(heightMeasureSpec) * sourceWidth / sourceHeight
                if (widthMode == MeasureSpec.AT_MOST) width = minOf(width, MeasureSpec.getSize(widthMeasureSpec))
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
