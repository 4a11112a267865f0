package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

/**
 * An image view whose image is tinted with one colour (the "default colour"), so one drawable
 * serves every theme.
 */
open class FLChameleonImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    fun setDefaultColor(color: Int) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }

    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(ContextCompat.getColor(context, colorRes))
    }
}
