package app.feed

import android.content.Context
import android.text.format.DateUtils

/**
 * Time stamps and durations as they are shown next to items and comments.
 */
object TimeFormatter {
    /**
     * The time since [timeMillis] ("5 minutes ago", or "5m" when [isShortFormat]), or the date for
     * anything older than a week.
     */
    @JvmStatic
    fun formatRelativeTime(context: Context, timeMillis: Long, isShortFormat: Boolean): CharSequence =
        (timeMillis / DateUtils.SECOND_IN_MILLIS).formatRelativeTime(context, isShortFormat)

    /** The date of [timeMillis]. */
    @JvmStatic
    fun formatDate(context: Context, timeMillis: Long): CharSequence =
        (timeMillis / DateUtils.SECOND_IN_MILLIS).formatAbsoluteDate(context, false)

    /** A duration in seconds as "MM:SS", or "H:MM:SS" from an hour up. */
    @JvmStatic
    fun formatElapsedTime(seconds: Int): CharSequence = DateUtils.formatElapsedTime(seconds.toLong())
}
