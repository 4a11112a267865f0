package app.feed

import android.app.Activity
import app.R
import com.helpshift.support.Support
import flipboard.gui.ToastHelper

/**
 * Opens the in-app help: the FAQ list, one FAQ section, or a support chat. When the support
 * service opens nothing, the user is told that the action is not supported.
 */
object HelpshiftHelper {
    /** Without an activity nothing opens. */
    @JvmStatic
    fun showFaqs(activity: Activity?) {
        if (activity == null) return
        if (!Support.showFAQs(activity)) {
            showUnavailable(activity)
        }
    }

    /** A null [section] opens the whole FAQ list. */
    @JvmStatic
    fun showFaqSection(activity: Activity, section: String?) {
        val opened = if (section != null) Support.showFAQSection(activity, section) else Support.showFAQs(activity)
        if (!opened) {
            showUnavailable(activity)
        }
    }

    /** [source] names the screen the chat was opened from. Without an activity nothing opens. */
    @JvmStatic
    fun openChat(activity: Activity?, source: String) {
        if (activity == null) return
        if (!Support.showConversation(activity, mapOf("source" to source))) {
            showUnavailable(activity)
        }
    }

    private fun showUnavailable(activity: Activity) {
        ToastHelper.showErrorToast(activity, activity.getString(R.string.unsupported_action))
    }
}
