/*
 * Static Java entry points and top-level Kotlin helpers for URL encoding, MIME lookup, map reads,
 * text checks, formatting and stream schedulers. Most forward to util.FileUtil, util.ViewUtils or
 * util.StringFormatter. The rest call platform and standard library code directly, except
 * hashString, which uses the sha1 extension from app.feed.
 */
package toolbox

import android.view.View
import android.webkit.MimeTypeMap
import app.feed.sha1
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
import util.getFlipboardActivity as utilGetFlipboardActivity
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * guessContentType lowercases the extension before the MimeTypeMap lookup, so photo.JPG is looked
 * up as jpg. Only when that lookup gives null does it fall back to URLConnection's guess from the
 * whole name. escapeURL form-encodes first and then swaps each + for %20. A literal plus is
 * already %2B by then, so "a b+c" becomes a%20b%2Bc.
 */
object HttpUtil {
    /** The MIME type that the file's extension stands for, or null. */
    @JvmStatic
    fun guessContentType(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: java.net.URLConnection.guessContentTypeFromName(file.name)

    /** [text] encoded for a URL query (UTF-8, spaces as %20). */
    @JvmStatic
    fun escapeURL(text: String?): String = URLEncoder.encode(text ?: "", "UTF-8").replace("+", "%20")
}

/**
 * Unlike escapeURL, encode keeps form encoding, so "a b" becomes a+b.
 */
object UrlUtil {
    /** [text] encoded for a URL query (UTF-8, form encoding); null gives an empty text. */
    @JvmStatic
    fun encode(text: String?): String = URLEncoder.encode(text ?: "", "UTF-8")

    /**
     * Decoding turns + into a space, so a%20b+c gives "a b c". A malformed % sequence makes
     * URLDecoder throw IllegalArgumentException.
     */
    @JvmStatic
    fun decode(text: String?): String = URLDecoder.decode(text ?: "", "UTF-8")
}

object MapUtil {
    @JvmStatic
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any>? = util.FileUtil.getMap(map, key)
}

object StringUtil {
    /** [text] with [prefix] before it; null text gives null. */
    @JvmStatic
    fun prefixed(prefix: String, text: String?): String? = text?.let { prefix + it }
}

/** Stands in for "no value" in streams, which cannot carry null. */
object NullValue {
    @JvmStatic
    fun instance(): Any = this
}

/** Scheduler choices as functions, for streams built inside calls. */
object RxSchedulers {
    @JvmStatic fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = util.ViewUtils.observeOnMain(source)
    @JvmStatic fun <T : Any> subscribeOnIo(source: Observable<T>): Observable<T> = util.ViewUtils.subscribeOnIo(source)
    @JvmStatic fun <T : Any> observeOnMain(source: io.reactivex.rxjava3.core.Single<T>): io.reactivex.rxjava3.core.Single<T> = util.ViewUtils.observeOnMain(source)
    @JvmStatic fun <T : Any> subscribeOnIo(source: io.reactivex.rxjava3.core.Single<T>): io.reactivex.rxjava3.core.Single<T> = util.ViewUtils.subscribeOnIo(source)
}

object StringFormatter {
    /**
     * The * spreads args, so format receives each value rather than one array.
     */
    @JvmStatic fun format(format: String, vararg args: Any?): String = util.StringFormatter.format(format, *args)
}

object ViewUtils {
    @JvmStatic fun getColor(context: android.content.Context, id: Int): Int = util.ViewUtils.resolveColor(context, id)
    /**
     * Makes the same call as getColor, so both return the same value.
     */
    @JvmStatic fun getColor2(context: android.content.Context, id: Int): Int = util.ViewUtils.resolveColor(context, id)
    @JvmStatic fun setText(textView: android.widget.TextView?, text: CharSequence?) = util.ViewUtils.setText(textView, text)
    @JvmStatic fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = util.ViewUtils.observeOnMain(source)
    @JvmStatic fun <T : Any> observeOnMain(source: io.reactivex.rxjava3.core.Single<T>): io.reactivex.rxjava3.core.Single<T> = util.ViewUtils.observeOnMain(source)
    @JvmStatic fun observeOnMain(source: io.reactivex.rxjava3.core.Completable): io.reactivex.rxjava3.core.Completable = util.ViewUtils.observeOnMain(source)
}

fun formatText(format: String, vararg args: Any?): String = util.StringFormatter.format(format, *args)

fun View.getFlipboardActivity(): FlipboardActivity = utilGetFlipboardActivity()

fun getMap(map: Map<String, *>?, key: String): Map<String, Any>? = util.FileUtil.getMap(map, key)

fun getString(map: Map<String, *>?, key: String, defaultValue: String? = null): String? = util.FileUtil.getString(map, key, defaultValue)

/**
 * A missing key gives null, while a non-string value stored under the key makes SharedPreferences
 * throw ClassCastException.
 */
fun android.content.SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

/**
 * Null and empty collections both give false.
 */
fun Collection<*>?.hasElements(): Boolean = !isNullOrEmpty()

fun hashString(text: String): String = text.sha1()

/**
 * Only null or length 0 counts as empty; a single space does not.
 */
fun isEmptyText(text: CharSequence?): Boolean = text.isNullOrEmpty()
