package app.feed

import android.content.Context
import app.R

/**
 * Texts of the feed's action bar.
 */
object TextUtil {
    /** The label of the link that opens the story in the app. */
    fun getReadMoreOnFlipboardText(context: Context): CharSequence = context.getString(R.string.read_more_on_flipboard)
}
