package utils

import android.content.Context

typealias ColorFilterUtil = util.ColorFilterUtil

typealias IntentUtil = util.IntentUtil

typealias StringFormatter = util.StringFormatter

typealias ViewUtils = util.ViewUtils

/** The receiver, a size in dp, in pixels. */
fun Int.toPixels(context: Context): Int = util.IntentUtil.dpToPx(toFloat(), context)

object UrlUtils {
    /** [text] with its URL escapes decoded (UTF-8). */
    @JvmStatic
    fun decode(text: String?): String = java.net.URLDecoder.decode(text ?: "", "UTF-8")
}

/** An observer of the messages of a [S], to be made as an anonymous subclass. */
abstract class MultiItemPackage<S, M, A> : toolbox.Observer<S, M, A>
