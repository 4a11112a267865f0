/*
 * Static Java forms of util.IntentUtil's screen, unit-conversion, orientation, user-agent and
 * main-thread helpers, each a direct forward.
 */
package toolbox

import android.app.Activity
import android.content.Context

/** The screen and device helpers of util.IntentUtil, for the Java callers of this package. */
object IntentUtil {
    @JvmStatic fun getScreenWidth(): Int = util.IntentUtil.getScreenWidth()
    @JvmStatic fun getScreenHeight(): Int = util.IntentUtil.getScreenHeight()
    /**
     * Takes the context first but calls util's dpToPx with dp first. getPixelsForDp makes the same
     * call, so the two return the same value.
     */
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = util.IntentUtil.dpToPx(dp, context)
    @JvmStatic fun getPixelsForDp(dp: Float, context: Context): Int = util.IntentUtil.dpToPx(dp, context)
    @JvmStatic fun pxToDp(px: Int, context: Context): Int = util.IntentUtil.pxToDp(px, context)
    @JvmStatic fun getOrientation(activity: Activity): Int = util.IntentUtil.getOrientation(activity)
    /**
     * Makes the same call as getDefaultUserAgent below.
     */
    @JvmStatic fun getUserAgentPair(context: Context): android.util.Pair<String?, Boolean> = util.IntentUtil.getDefaultUserAgent(context)
    @JvmStatic fun getDefaultUserAgent(context: Context): android.util.Pair<String?, Boolean> = util.IntentUtil.getDefaultUserAgent(context)
    @JvmStatic fun runOnMain(runnable: Runnable) = util.IntentUtil.runOnMain(runnable)
}
