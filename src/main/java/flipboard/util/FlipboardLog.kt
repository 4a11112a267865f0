package flipboard.util

import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.service.FlipboardManager
import util.ViewUtils
import java.util.Locale

/**
 * Crash-report breadcrumbs, short messages over a view, text direction of a language, and the
 * colours of an item's action buttons.
 */
object FlipboardLog {
    /** Adds a step to the breadcrumbs a crash report carries. */
    @JvmStatic
    fun breadcrumb(step: String) {
        FlipboardManager.instance.crashInfo.breadcrumbs.add(step)
    }

    /** Same as [breadcrumb]. */
    @JvmStatic
    fun checkpoint(step: String) = breadcrumb(step)

    /**
     * The bare id of a magazine from its remote id, which ends in the percent-encoded path
     * "magazine/ID": "flipboard/magazine%2F123" gives "123".
     */
    @JvmStatic
    fun extractMagazineId(remoteId: String?): String? = remoteId?.let { java.net.URLDecoder.decode(it, "UTF-8").substringAfterLast('/') }

    /**
     * Records that a screen needed the user's [service] account and found none; [finished] tells
     * whether the screen closed because of it. The first two values name the screen and section
     * when known.
     */
    @JvmStatic
    fun handleMissingAccount(screen: String?, sectionId: String?, service: String, finished: Boolean) {
        breadcrumb("missing $service account in ${screen ?: "unknown"} (section ${sectionId ?: "none"}), finished: $finished")
    }

    /** A breadcrumb that is also marked in the system trace. */
    @JvmStatic
    fun trace(step: String) {
        DebugTrace.mark(step)
        breadcrumb(step)
    }

    /** Shows the text in a snackbar at the bottom of the screen holding [view]; [duration] is a Snackbar duration. */
    @JvmStatic
    fun showSnackbar(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    @JvmStatic
    fun showMessage(view: View, text: CharSequence, duration: Int) = showSnackbar(view, text, duration)

    /** Shows the string resource, read from [context] (the view's when null), in a snackbar. */
    @JvmStatic
    fun showMessage(view: View, context: Context?, @StringRes messageRes: Int, duration: Int) =
        showSnackbar(view, (context ?: view.context).getString(messageRes), duration)

    @JvmStatic
    fun showMessageRes(view: View, context: Context?, @StringRes messageRes: Int, duration: Int) =
        showMessage(view, context, messageRes, duration)

    /** Shows the string resource in a snackbar whose action button runs [onAction] with the tapped view. */
    @JvmStatic
    fun showActionMessage(view: View, context: Context?, @StringRes messageRes: Int, @StringRes actionRes: Int, onAction: (View) -> Unit) {
        val resolved = context ?: view.context
        Snackbar.make(view, resolved.getString(messageRes), Snackbar.LENGTH_LONG)
            .setAction(resolved.getString(actionRes)) { onAction(it) }
            .show()
    }

    /**
     * The layout direction for text in the language (a language code such as "ar"): right to left
     * for right-to-left languages, else left to right; inherited when the language is unknown.
     */
    @JvmStatic
    fun getLayoutDirection(language: String?): Int {
        if (language.isNullOrEmpty()) return View.LAYOUT_DIRECTION_INHERIT
        return if (TextUtils.getLayoutDirectionFromLocale(Locale(language)) == View.LAYOUT_DIRECTION_RTL) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
    }

    @JvmStatic
    fun layoutDirectionFor(language: String?): Int = getLayoutDirection(language)

    /**
     * Colours an item's action button: the brand colour when selected (a liked item's like
     * button), white over an inverted (dark image) background, else the theme's action colour.
     */
    @JvmStatic
    fun styleActionButton(button: FLChameleonImageView, inverted: Boolean, selected: Boolean) {
        val context = button.context
        val color = when {
            selected -> ContextCompat.getColor(context, R.color.brand_red)
            inverted -> ContextCompat.getColor(context, R.color.text_inverted_primary)
            else -> ViewUtils.resolveColor(context, R.attr.action_bar_item_tint)
        }
        button.isSelected = selected
        button.setDefaultColor(color)
    }

    @JvmStatic
    fun setIconState(button: FLChameleonImageView, inverted: Boolean, selected: Boolean) =
        styleActionButton(button, inverted, selected)
}
