package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view. It can switch to an inverted (light on dark) look and back, keeping the
 * colours it had before.
 */
open class FLTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyle), FLTextIntf {

    private var normalColors: ColorStateList? = null
    private var inverted = false

    /** Light text for a dark background when [inverted], the original colours otherwise. */
    fun applyInverted(inverted: Boolean) {
        if (this.inverted == inverted) return
        this.inverted = inverted
        if (inverted) {
            normalColors = textColors
            setTextColor(INVERTED_TEXT_COLOR)
        } else {
            normalColors?.let { setTextColor(it) }
        }
    }

    fun applyInvertedStyle(inverted: Boolean) = applyInverted(inverted)

    /** Sets the text size in the given unit (a [TypedValue] COMPLEX_UNIT_ constant). */
    fun updateTextSize(unit: Int, size: Float) = setTextSize(unit, size)

    fun updateTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

    fun applyTextSize(unit: Int, size: Float) = setTextSize(unit, size)

    fun applyTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

    companion object {
        private const val INVERTED_TEXT_COLOR = 0xFFFFFFFF.toInt()
    }
}
