package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * View, resource, preference and scheduler helpers shared by the views.
 *
 * Colour ids may name a colour resource or a theme attribute: an attribute is resolved against the
 * context's theme, a colour resource is read for the context's configuration.
 */
object ViewUtils {

    // ---- colours and drawables ----

    @JvmStatic
    fun resolveColor(context: Context, colorOrAttrId: Int): Int {
        return if (isAttribute(context, colorOrAttrId)) {
            val value = TypedValue()
            if (!context.theme.resolveAttribute(colorOrAttrId, value, true)) {
                return Color.TRANSPARENT
            }
            if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
        } else {
            ContextCompat.getColor(context, colorOrAttrId)
        }
    }

    private fun isAttribute(context: Context, id: Int): Boolean =
        try {
            context.resources.getResourceTypeName(id) == "attr"
        } catch (e: Exception) {
            false
        }

    @JvmStatic fun getColor(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun getColor2(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun getColorCompat(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun getResourceColor(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun getThemeColor(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun getAttrColor(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun themeColor(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun loadColor(context: Context, id: Int): Int = resolveColor(context, id)
    @JvmStatic fun color(context: Context, id: Int): Int = resolveColor(context, id)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable =
        AppCompatResources.getDrawable(context, id) ?: throw IllegalArgumentException("No drawable for id $id")

    @JvmStatic fun getDrawableCompat(context: Context, id: Int): Drawable = getDrawable(context, id)
    @JvmStatic fun loadDrawable(context: Context, id: Int): Drawable = getDrawable(context, id)

    /** Reads a boolean theme attribute, or [defaultValue] where the theme does not set it. */
    @JvmStatic
    fun getBoolean(context: Context, attrId: Int, defaultValue: Boolean): Boolean {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attrId, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            value.data != 0
        } else {
            defaultValue
        }
    }

    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic fun isDarkTheme(context: Context): Boolean = isDarkMode(context)

    /** Mixes two colours channel by channel; [ratio] 0 gives [from], 1 gives [to]. */
    @JvmStatic
    @JvmOverloads
    fun blendColors(from: Int, to: Int, ratio: Float = 0.5f): Int {
        val inverse = 1f - ratio
        val a = Color.alpha(from) * inverse + Color.alpha(to) * ratio
        val r = Color.red(from) * inverse + Color.red(to) * ratio
        val g = Color.green(from) * inverse + Color.green(to) * ratio
        val b = Color.blue(from) * inverse + Color.blue(to) * ratio
        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }

    // ---- text ----

    /** Sets the text of [textView]; a missing view is left alone. */
    @JvmStatic
    fun setText(textView: TextView?, text: CharSequence?) {
        textView?.text = text
    }

    /** Shows [text], or hides the view (GONE) when it is null or blank; a missing view is left alone. */
    @JvmStatic
    fun setTextOrGone(textView: TextView?, text: CharSequence?) {
        if (textView == null) {
            return
        }
        if (text.isNullOrBlank()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    @JvmStatic fun setTextOrHide(textView: TextView?, text: CharSequence?) = setTextOrGone(textView, text)
    @JvmStatic fun bindText(textView: TextView?, text: CharSequence?) = setTextOrGone(textView, text)

    @JvmStatic
    fun setDrawableOrHide(imageView: ImageView, drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
        imageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    @JvmStatic fun toStringOrNull(text: CharSequence?): String? = text?.toString()

    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    // ---- keyboard ----

    @JvmStatic
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // ---- geometry ----

    /** Where [value] lies between [min] and [max], as a fraction (0 at min, 1 at max). */
    @JvmStatic
    fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)

    /** The value at [fraction] of the way from [start] to [end]. */
    @JvmStatic
    fun lerp(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction

    @JvmStatic fun interpolate(fraction: Float, start: Float, end: Float): Float = lerp(fraction, start, end)

    /** The position of [view] relative to [ancestor], written into [out] when one is given. */
    @JvmStatic
    fun getLocationInAncestor(view: View, ancestor: View, out: IntArray?): IntArray {
        val viewLocation = IntArray(2)
        val ancestorLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        ancestor.getLocationInWindow(ancestorLocation)
        val result = out ?: IntArray(2)
        result[0] = viewLocation[0] - ancestorLocation[0]
        result[1] = viewLocation[1] - ancestorLocation[1]
        return result
    }

    /**
     * The views beside the path from [view] up to [root] (the top of the tree when null): at each
     * level, the parent's children other than the one that holds [view].
     */
    @JvmStatic
    fun viewsNotContainingView(view: View, root: View?): MutableList<View> {
        val result = ArrayList<View>()
        var child = view
        while (child !== root) {
            val parent = child.parent as? ViewGroup ?: break
            for (i in 0 until parent.childCount) {
                val sibling = parent.getChildAt(i)
                if (sibling !== child) {
                    result.add(sibling)
                }
            }
            child = parent
        }
        return result
    }

    /** Sets clipChildren and clipToPadding on every parent of [view] up to and with [root]. */
    @JvmStatic
    fun setClipChildrenUpTo(view: View, root: View?, clip: Boolean) {
        var child = view
        while (child !== root) {
            val parent = child.parent as? ViewGroup ?: break
            parent.clipChildren = clip
            parent.clipToPadding = clip
            child = parent
        }
    }

    // ---- intents, activities and files ----

    @JvmStatic fun getString(intent: Intent, key: String): String? = intent.getStringExtra(key)
    @JvmStatic fun getInt(intent: Intent, key: String, defaultValue: Int): Int = intent.getIntExtra(key, defaultValue)
    @JvmStatic fun getBundle(intent: Intent, key: String): Bundle? = intent.getBundleExtra(key)

    @JvmStatic
    fun setResultCompleted(activity: Activity) {
        activity.setResult(Activity.RESULT_OK)
    }

    /** A file [name] in the folder [dir] of the app's cache, the folder made where missing. */
    @JvmStatic
    fun getCacheFile(context: Context, dir: String, name: String): File? {
        val folder = File(context.cacheDir ?: return null, dir)
        if (!folder.isDirectory && !folder.mkdirs()) {
            return null
        }
        return File(folder, name)
    }

    // ---- preferences ----

    @JvmStatic fun getString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)
    @JvmStatic fun getStringPref(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)
    @JvmStatic fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)

    // ---- schedulers ----

    @JvmStatic fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = source.observeOnMain()
    @JvmStatic fun <T : Any> observeOnMain(source: Single<T>): Single<T> = source.observeOnMain()
    @JvmStatic fun observeOnMain(source: Completable): Completable = source.observeOnMain()
    @JvmStatic fun <T : Any> observeOnUi(source: Observable<T>): Observable<T> = source.observeOnMain()
    @JvmStatic fun <T : Any> onMainThread(source: Observable<T>): Observable<T> = source.observeOnMain()
    @JvmStatic fun <T : Any> subscribeOnIo(source: Observable<T>): Observable<T> = source.subscribeOnIo()
    @JvmStatic fun <T : Any> subscribeOnIo(source: Single<T>): Single<T> = source.subscribeOnIo()
    @JvmStatic fun subscribeOnIo(source: Completable): Completable = source.subscribeOnIo()
    @JvmStatic fun <T : Any> subscribeOnBackground(source: Observable<T>): Observable<T> = source.subscribeOnIo()
    @JvmStatic fun <T : Any> subscribeOnBackground(source: Single<T>): Single<T> = source.subscribeOnIo()
    @JvmStatic fun <T : Any> observeOnComputation(source: Observable<T>): Observable<T> = source.observeOnComputation()
    @JvmStatic fun <T : Any> applySchedulers(source: Observable<T>): Observable<T> = source.subscribeOnIoAndObserveOnMain()
}
