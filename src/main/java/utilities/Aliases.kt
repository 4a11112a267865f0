/*
 * Gives the utilities package names for util's StringFormatter, colour resolution and show-or-hide
 * text setting, all forwarding to ViewUtils.
 */
package utilities

import android.content.Context
import android.widget.TextView

typealias StringFormatter = util.StringFormatter

fun Context.getColorCompat(colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(this, colorOrAttrId)

fun TextView.setTextOrGone(text: CharSequence?) = util.ViewUtils.setTextOrGone(this, text)
