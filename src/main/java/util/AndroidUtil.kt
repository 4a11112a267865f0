package util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewParent

/** Device and view facts. */
object AndroidUtil {

    /** The display metrics in use; the app sets the ones of its resources at start. */
    @JvmStatic
    var displayMetrics: DisplayMetrics = IntentUtil.displayMetrics

    @JvmStatic fun getScreenWidth(): Int = displayMetrics.widthPixels
    @JvmStatic fun getScreenHeight(): Int = displayMetrics.heightPixels

    /** The device's Android id. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** True for an app that came with the system image. */
    @JvmStatic
    fun isSystemApp(context: Context): Boolean =
        context.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    @JvmStatic fun wasPreinstalled(context: Context): Boolean = isSystemApp(context)

    /** The nearest parent of [view] that is a [type], or null. */
    @JvmStatic
    fun <T> findViewAncestorOfType(view: View, type: Class<T>): T? {
        var parent: ViewParent? = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent)
            }
            parent = parent.parent
        }
        return null
    }

    /** True when some of [view] is visible on the screen. */
    @JvmStatic
    fun isViewOnScreen(view: View): Boolean {
        if (!view.isShown || view.windowToken == null) {
            return false
        }
        return view.getGlobalVisibleRect(Rect())
    }

    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
