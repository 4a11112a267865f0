package app.util

import android.content.Context
import android.util.TypedValue
import flipboard.model.ValidImage
import util.cleanText

/**
 * A colour resource, or a theme attribute that points at one.
 */
fun Context.color(colorId: Int): Int = util.ViewUtils.resolveColor(this, colorId)

/**
 * The colour a theme attribute resolves to; transparent when the theme does not define it.
 */
fun Context.colorFromAttribute(attrId: Int): Int = util.ViewUtils.resolveColor(this, attrId)

@JvmName("getThemeColorOf")
fun getThemeColor(context: Context, attrId: Int): Int = util.ViewUtils.resolveColor(context, attrId)

fun Context.getThemeColor(attrId: Int): Int = util.ViewUtils.resolveColor(this, attrId)

/**
 * The boolean a theme attribute resolves to, or defaultValue when the theme does not define it as
 * a boolean.
 */
fun Context.getThemeBoolean(attrId: Int, defaultValue: Boolean): Boolean {
    val value = TypedValue()
    return if (theme.resolveAttribute(attrId, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
        value.data != 0
    } else {
        defaultValue
    }
}

/**
 * A title or source domain as it is shown: surrounding white space trimmed, runs of white space
 * joined into one space and a leading "www." dropped.
 */
fun String.formatTitle(): String = cleanText().removePrefix("www.")

/**
 * A section title or source domain as it is shown; see [formatTitle].
 */
fun String.toDisplayName(): String = formatTitle()

/**
 * The images to show, or null when there are none.
 */
fun List<ValidImage>.toImages(): List<ValidImage>? = takeIf { it.isNotEmpty() }
