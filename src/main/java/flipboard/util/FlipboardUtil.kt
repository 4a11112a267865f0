package flipboard.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import flipboard.model.ConfigService
import res.R

/**
 * Small helpers for showing things over the app's screens.
 */
object FlipboardUtil {
    /** Only apps signed with the app's own key may receive its broadcasts of user changes. */
    const val BROADCAST_PERMISSION = "flipboard.app.permission.BROADCAST"

    /**
     * Shows the message in a snackbar at the bottom of the screen that holds [view], for the given
     * Snackbar duration. The text is read from [context], or from the view's when none is given.
     */
    @JvmStatic
    fun showSnackBar(view: View, context: Context?, @StringRes messageRes: Int, duration: Int) {
        val text = (context ?: view.context).getString(messageRes)
        Snackbar.make(view, text, duration).show()
    }

    /** The share action's icon; every [service] shares the one drawable. */
    @JvmStatic
    fun getShareIcon(@Suppress("UNUSED_PARAMETER") service: ConfigService): Int = R.drawable.share_icon

    /** The reply action's icon; every [service] shares the one drawable. */
    @JvmStatic
    fun getReplyIcon(@Suppress("UNUSED_PARAMETER") service: ConfigService): Int = R.drawable.ic_reply

    /** The like button's drawable for [service]: the filled heart once liked, the outline before. */
    @JvmStatic
    fun getLikeButtonImageId(@Suppress("UNUSED_PARAMETER") service: ConfigService, isLiked: Boolean): Int =
        if (isLiked) R.drawable.icon_like else R.drawable.ic_like
}
