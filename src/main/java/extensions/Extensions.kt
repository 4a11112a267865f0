package extensions

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import util.PreferenceDelegates
import util.ViewUtils as Views
import util.subscribeOnIoAndObserveOnMain
import java.net.URLEncoder
import kotlin.properties.ReadWriteProperty

fun clamp(value: Float, min: Float, max: Float): Float = maxOf(min, minOf(value, max))

/** The text with its HTML entities and tags turned into plain text. */
fun String.decode(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()

fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

/** The receiver used as the format of [args]. */
fun String.format(vararg args: Any?): String = util.StringFormatter.format(this, *args)

fun CharSequence.trimmedOrNull(): String? = trim().toString().takeIf { it.isNotEmpty() }

fun <T : CharSequence> T.toNullIfBlank(): T? = if (isBlank()) null else this

fun Collection<*>?.hasItems(): Boolean = !isNullOrEmpty()

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun Map<*, *>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun CharSequence?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** The list as it is to be shown: each entry once. */
fun <T> List<T>.prepareForDisplay(): List<T> = distinct()

fun dpToPx(dp: Int, context: Context): Int = util.IntentUtil.dpToPx(dp.toFloat(), context)

fun pxToDp(px: Int, context: Context): Int = util.IntentUtil.pxToDp(px, context)

/** The receiver, a size in dp, in pixels. */
fun Int.toPixels(context: Context): Int = util.IntentUtil.dpToPx(toFloat(), context)

fun isNightMode(context: Context): Boolean = Views.isDarkMode(context)

fun Context.getColorCompat(colorOrAttrId: Int): Int = Views.resolveColor(this, colorOrAttrId)

@JvmName("colorCompatOf")
fun getColorCompat(context: Context, colorOrAttrId: Int): Int = Views.resolveColor(context, colorOrAttrId)

fun Context.getAttrColor(colorOrAttrId: Int): Int = Views.resolveColor(this, colorOrAttrId)

fun Context.getThemeColor(colorOrAttrId: Int): Int = Views.resolveColor(this, colorOrAttrId)

fun Context.resolveColor(colorOrAttrId: Int): Int = Views.resolveColor(this, colorOrAttrId)

fun Context.getDrawableCompat(drawableId: Int): Drawable = Views.getDrawable(this, drawableId)

fun getDrawable(context: Context, drawableId: Int): Drawable = Views.getDrawable(context, drawableId)

/** The string of [resId]; null when there is no id (null or 0). */
fun Context.getStringOrNull(resId: Int?): String? = if (resId == null || resId == 0) null else getString(resId)

/** The name of the configuration's first locale, such as en_US. */
fun Configuration.getLocaleName(): String = locales[0].toString()

@JvmName("hideSoftKeyboardOf")
fun hideSoftKeyboard(activity: Activity) = util.IntentUtil.hideSoftKeyboard(activity)

fun Activity.hideSoftKeyboard() = util.IntentUtil.hideSoftKeyboard(this)

fun TextView.setTextOrGone(text: CharSequence?) = Views.setTextOrGone(this, text)

fun TextView.setOptionalText(text: CharSequence?) = Views.setTextOrGone(this, text)

fun TextView.setTextOrHide(text: CharSequence?) = Views.setTextOrHide(this, text)

@JvmName("setTextOrHideOf")
fun setTextOrHide(textView: TextView, text: CharSequence?) = Views.setTextOrHide(textView, text)

/** A long stored under the property's name, 0 until set. */
fun SharedPreferences.longPref(key: String? = null, defaultValue: Long = 0L): ReadWriteProperty<Any?, Long> =
    PreferenceDelegates.longPref(this, key, defaultValue)

/** The text as the body of a request (plain UTF-8 text). */
fun String.toRequestBody(): RequestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), this)

/** A request whose work runs on the IO scheduler and whose result comes on the main thread. */
fun <T : Any> toEventStream(request: Observable<T>): Observable<T> = request.subscribeOnIoAndObserveOnMain()

fun <T : Any> toEventStream(request: Single<T>): Observable<T> = request.toObservable().subscribeOnIoAndObserveOnMain()

/** The request as the stream it already is. */
fun <T : Any> Observable<T>.toObservable(): Observable<T> = this

/** The call run when subscribed to, its response body as the one value (an error without body). */
fun <T : Any> Call<T>.toObservable(): Observable<T> = Observable.fromCallable {
    val response = clone().execute()
    response.body() ?: throw retrofit2.HttpException(response)
}
