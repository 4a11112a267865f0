package util

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/** Colour filters that paint a drawable in one colour (its shape kept, SRC_IN). */
object ColorFilterUtil {

    @JvmStatic
    fun create(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic fun getFromColor(color: Int): ColorFilter = create(color)

    /** A filter in the colour named by a colour resource or theme attribute. */
    @JvmStatic
    fun createColorFilter(context: Context, colorOrAttrId: Int): ColorFilter = create(ViewUtils.resolveColor(context, colorOrAttrId))

    @JvmStatic fun getColorFilter(context: Context, colorOrAttrId: Int): ColorFilter = createColorFilter(context, colorOrAttrId)
    @JvmStatic fun colorFilter(context: Context, colorOrAttrId: Int): ColorFilter = createColorFilter(context, colorOrAttrId)

    /** Paints [drawable] in [color]; the drawable is mutated first, so other users of it keep theirs. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable {
        val mutated = drawable.mutate()
        mutated.colorFilter = create(color)
        return mutated
    }

    /** A colour written as "#rrggbb", "#aarrggbb" or "rrggbb"; transparent when there is none or it cannot be read. */
    @JvmStatic
    fun parseColor(value: String?): Int {
        if (value.isNullOrBlank()) {
            return Color.TRANSPARENT
        }
        return try {
            Color.parseColor(if (value.startsWith("#")) value else "#$value")
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }
}
