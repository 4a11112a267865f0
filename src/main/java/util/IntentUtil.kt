package util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings

/**
 * Helpers around the screen, the keyboard, the clipboard, activities and outside intents.
 */
object IntentUtil {

    // ---- screen ----

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic fun getScreenWidth(): Int = displayMetrics.widthPixels
    @JvmStatic fun getScreenHeight(): Int = displayMetrics.heightPixels
    @JvmStatic fun screenWidth(): Int = getScreenWidth()
    @JvmStatic fun screenHeight(): Int = getScreenHeight()
    @JvmStatic fun getDisplayWidth(): Int = getScreenWidth()

    /** The width of the screen as [context]'s resources see it (for example in multi-window). */
    @JvmStatic fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** Height of the cards that fill a page: the height of the screen. */
    @JvmStatic fun getCardHeight(): Int = getScreenHeight()

    /** Translation of a bottom sheet shown peeking: half the screen height. */
    @JvmStatic fun peekSheetTranslation(): Float = getScreenHeight() / 2f

    @JvmStatic fun getOrientation(activity: Activity): Int = activity.resources.configuration.orientation
    @JvmStatic fun getScreenOrientation(activity: Activity): Int = getOrientation(activity)

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)
    @JvmStatic fun dpFor(dp: Float, context: Context): Int = dpToPx(dp, context)

    /** [dp] in pixels of the screen. */
    @JvmStatic
    fun dpToPx(dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()

    @JvmStatic fun roundToInt(value: Float): Int = Math.round(value)

    /** An inset of [dp] in pixels, never more than the [maxPx] it is laid out in. */
    @JvmStatic
    fun scaledInset(dp: Float, maxPx: Int): Int = dpToPx(dp).coerceAtMost(maxPx)

    /**
     * The factor that fits an image of [width] x [height] pixels on the screen, keeping its aspect
     * ratio: below 1 for images larger than the screen, 1 for the others and for unknown sizes.
     */
    @JvmStatic
    fun aspectRatio(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return 1f
        return minOf(1f, getScreenWidth() / width.toFloat(), getScreenHeight() / height.toFloat())
    }

    /** A height of [px] pixels, rounded, never more than the [maxPx] it is laid out in. */
    @JvmStatic
    fun scaledHeight(px: Float, maxPx: Int): Int = Math.round(px).coerceAtMost(maxPx)
    @JvmStatic fun getPixelsForDp(dp: Float, context: Context): Int = dpToPx(dp, context)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()

    /** A text size in pixels, scaled by the user's font size setting. */
    @JvmStatic
    fun scaledPixels(px: Int, context: Context): Float = px * context.resources.configuration.fontScale

    /** Text drawn with [paint] is antialiased and scaled for the screen's font scale. */
    @JvmStatic
    fun configurePaint(context: Context, paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        paint.textSize = paint.textSize * context.resources.configuration.fontScale
    }

    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int = ViewUtils.blendColors(from, to, ratio)

    /** [color] mixed half and half with [blend]. */
    @JvmStatic fun blendColor(blend: Int, color: Int): Int = ViewUtils.blendColors(blend, color)

    @JvmStatic
    fun setTextOrGone(textView: android.widget.TextView, text: CharSequence?) = ViewUtils.setTextOrGone(textView, text)

    // ---- keyboard ----

    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        view.requestFocus()
        imm.showSoftInput(view, flags)
    }

    @JvmStatic fun showSoftKeyboard(context: Context, view: View, flags: Int) = showKeyboard(context, view, flags)

    /** Hides the keyboard shown for the activity's focused view (or its window). */
    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic fun hideKeyboard(activity: Activity) = hideSoftKeyboard(activity)

    // ---- clipboard ----

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text ?: ""))
    }

    @JvmStatic fun copyText(context: Context, text: CharSequence?) = copyToClipboard(context, text)

    // ---- activities and intents ----

    /** The activity [context] stands for, unwrapping context wrappers; null for other contexts. */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    /** Marks the activity's task as done: it finishes with RESULT_OK. */
    @JvmStatic
    fun finishTask(activity: Activity) {
        activity.setResult(Activity.RESULT_OK)
    }

    /** Opens [uri] in the app that handles it; false when no app does. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun runOnMain(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /** True when the app came with the system image (preinstalled, updated or not). */
    @JvmStatic
    fun isBundleStatusEnabled(context: Context): Boolean =
        context.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    // ---- user agent ----

    /**
     * The device's default user agent: the web view's where it can be had (second = true), else
     * the HTTP stack's (second = false). first is null when neither is known.
     */
    @JvmStatic
    fun getDefaultUserAgent(context: Context): android.util.Pair<String?, Boolean> {
        val webViewAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            null
        }
        return if (webViewAgent != null) {
            android.util.Pair(webViewAgent, true)
        } else {
            android.util.Pair(System.getProperty("http.agent"), false)
        }
    }

    @JvmStatic fun getUserAgentPair(context: Context): android.util.Pair<String?, Boolean> = getDefaultUserAgent(context)
}
