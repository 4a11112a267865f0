package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import res.R

/**
 * The lock badge on an item behind a paywall. Over an image it is drawn in white; the small
 * variant is half the normal size.
 */
class PaywallIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var useSmallVariant = false

    init {
        setImageResource(R.drawable.flip_lock_closed)
        scaleType = ScaleType.FIT_CENTER
    }

    /** White over an image, the drawable's own colour otherwise. */
    fun setOverlay(overlay: Boolean) {
        ImageViewCompat.setImageTintList(this, if (overlay) ColorStateList.valueOf(OVERLAY_COLOR) else null)
    }

    fun setUseSmallVariant(small: Boolean) {
        if (useSmallVariant != small) {
            useSmallVariant = small
            requestLayout()
        }
    }

    fun hide() {
        animate().cancel()
        visibility = View.GONE
    }

    /** Shows the badge with a short fade. */
    fun animateIn() {
        animate().cancel()
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(FADE_DURATION_MS).start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (useSmallVariant) {
            setMeasuredDimension(measuredWidth / 2, measuredHeight / 2)
        }
    }

    companion object {
        private const val OVERLAY_COLOR = 0xFFFFFFFF.toInt()
        private const val FADE_DURATION_MS = 200L
    }
}
