package helpers

import android.content.Context
import android.widget.TextView
import android.view.View
import app.feed.sha1
import app.feed.filterBrandSafe as brandSafe
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import app.feed.setTitleFromResource as builderTitleFromResource
import app.feed.setUpperTitle as builderUpperTitle
import util.getFlipboardActivity as utilGetFlipboardActivity
import java.util.Locale

/** The view helpers of util.ViewUtils used here, for this package's Java callers too. */
object ViewUtils {
    @JvmStatic fun getColor(context: Context, id: Int): Int = util.ViewUtils.resolveColor(context, id)
    @JvmStatic fun lerp(fraction: Float, start: Float, end: Float): Float = util.ViewUtils.lerp(fraction, start, end)
    @JvmStatic fun setText(textView: TextView?, text: CharSequence?) = util.ViewUtils.setText(textView, text)
    @JvmStatic fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = util.ViewUtils.observeOnMain(source)
    @JvmStatic fun <T : Any> subscribeOnBackground(source: Observable<T>): Observable<T> = util.ViewUtils.subscribeOnBackground(source)
}

object FileUtil {
    @JvmStatic fun isEmpty(text: CharSequence?): Boolean = util.FileUtil.isEmpty(text)
}

/** Text formats of the app. */
object Format {
    @JvmStatic fun format(format: String, vararg args: Any?): String = util.StringFormatter.format(format, *args)
}

/** Reports errors that do not stop the app to the crash reporter. */
object ErrorLogger {
    @JvmStatic
    fun report(throwable: Throwable, extraInfo: String? = null) = app.feed.logNonFatal(throwable, extraInfo)
}

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) = app.feed.logNonFatal(throwable, extraInfo)

object Util {
    @JvmStatic fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? = util.FileUtil.getString(map, key, defaultValue)
    @JvmStatic fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean = util.FileUtil.getBoolean(map, key, defaultValue)
    @JvmStatic fun sha1(text: String): String = text.sha1()

    /** A byte count for people: 512B, 1.5KB, 20.0MB, 3.2GB. */
    @JvmStatic
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "${bytes}B"
        bytes < 1024L * 1024 -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024 * 1024))
    }
}

/** Told of the result a [S] reports: [message] with its [data]. */
interface ResultObserver<S, M, D> {
    fun onResult(sender: S?, message: M?, data: D?)
}

/**
 * Keeps up to [maxPerKey] unused items per key, to be handed out again instead of making new ones.
 * [minPerKey] is how many a key's queue is sized for at first.
 */
class ItemPool<K>(private val minPerKey: Int, private val maxPerKey: Int) {
    private val pools = HashMap<K, ArrayDeque<Any>>()

    fun put(key: K, item: Any) {
        val pool = pools.getOrPut(key) { ArrayDeque(minPerKey) }
        if (pool.size < maxPerKey) {
            pool.addLast(item)
        }
    }

    /** A kept item of [key] that is a [type], or null when there is none. */
    fun <T> get(key: K, type: Class<T>): T? {
        val pool = pools[key] ?: return null
        val iterator = pool.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (type.isInstance(item)) {
                iterator.remove()
                return type.cast(item)
            }
        }
        return null
    }
}

fun getColor(context: Context, colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(context, colorOrAttrId)

fun Context.getColorCompat(colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(this, colorOrAttrId)

fun Context.resolveColor(colorOrAttrId: Int): Int = util.ViewUtils.resolveColor(this, colorOrAttrId)

fun TextView.setTextOrGone(text: CharSequence?) = util.ViewUtils.setTextOrGone(this, text)

fun View.getFlipboardActivity(): FlipboardActivity = utilGetFlipboardActivity()

fun MaterialAlertDialogBuilder.setTitleFromResource(titleId: Int): MaterialAlertDialogBuilder = builderTitleFromResource(titleId)

fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder = builderUpperTitle(title)

/** The text as the JSON body of a request. */
fun String.toJsonRequestBody(): RequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), this)

/** Only the first value of the stream (its single result). */
fun <T : Any> Observable<T>.toSingle(): Observable<T> = take(1)

/** The items that may be paginated after [precedingGroups]: those that are brand safe there. */
fun Sequence<flipboard.model.FeedItem>.filterPaginatable(precedingGroups: List<flipboard.gui.section.Group>): Sequence<flipboard.model.FeedItem> =
    brandSafe(precedingGroups)

/**
 * Whether the rate-me card is due: the happy-user check asked for it and the display limit is not
 * reached. A due card is shown once: answering true takes the check's request.
 */
object RateMeHelper {
    @JvmStatic
    fun shouldShow(): Boolean =
        (app.feed.HappyUserTracker.shouldShowRateMe &&
            !flipboard.service.ServiceAlerts.hasReachedRateMeLimit(flipboard.service.FlipboardManager.instance.prefs))
            .also { if (it) app.feed.HappyUserTracker.shouldShowRateMe = false }
}

/**
 * The magazine recommendations of a section: the magazine groups of its sidebar, as they arrive.
 * Each is reported with its usage type and the index of the page to show it at, the one after the
 * page the reader was on when subscribing.
 */
object MagazineRecommendations {
    @JvmStatic
    fun subscribe(
        section: flipboard.service.Section,
        page: Int,
        callback: (magazines: List<flipboard.model.FeedItem>?, usageType: String?, pageIndex: Int?) -> Unit
    ): io.reactivex.rxjava3.disposables.Disposable =
        section.getSidebarGroups()
            .map { groups -> groups.filter { it.isMagazineUsageType() } }
            .filter { it.isNotEmpty() }
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ groups ->
                groups.forEach { group -> callback(group.items, group.usageType, page + 1) }
            }, { error -> logNonFatal(error) })
}
