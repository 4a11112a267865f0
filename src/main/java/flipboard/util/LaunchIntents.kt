package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.LaunchActivity

/**
 * Intents that start the app over from its launch screen in a fresh task, which then routes to
 * the home screen or the first-launch flow. Usable from a non-activity context.
 */
object LaunchIntents {
    @JvmStatic
    fun create(context: Context): Intent =
        Intent(context, LaunchActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
}
