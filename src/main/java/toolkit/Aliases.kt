/*
 * Names util and extensions types in package toolkit and adds two Context color helpers.
 */
package toolkit

import android.content.Context

typealias AndroidUtil = util.AndroidUtil

typealias ColorFilterUtil = util.ColorFilterUtil

typealias IntentUtil = util.IntentUtil

typealias StringFormatter = util.StringFormatter

typealias TextUtil = util.TextUtil

typealias ViewUtils = util.ViewUtils

typealias PropertyDelegate<T> = extensions.LazyViewProperty<T>

fun Context.getColorCompat(colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(this, colorOrAttrId)

/**
 * Makes the same util call as getColorCompat, so both give one value.
 */
fun Context.getThemeColor(colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(this, colorOrAttrId)
