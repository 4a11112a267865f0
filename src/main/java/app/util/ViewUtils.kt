package app.util

import android.content.Context
import android.widget.TextView

/**
 * View and colour helpers used by the feed's package views.
 */
object ViewUtils {
    /**
     * A colour resource or a theme attribute that points at one.
     */
    @JvmStatic
    fun getColor(context: Context, colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(context, colorOrAttrId)

    /**
     * Shows the text, or hides the view (GONE) when the text is null or empty.
     */
    @JvmStatic
    fun TextView.setTextOrHide(text: CharSequence?) = util.ViewUtils.setTextOrGone(this, text)

    /**
     * Adds a content URL to the set; a missing or blank URL adds nothing.
     */
    @JvmStatic
    fun addSourceUrl(urls: MutableCollection<String>, url: String?) {
        if (!url.isNullOrBlank()) {
            urls.add(url)
        }
    }
}
