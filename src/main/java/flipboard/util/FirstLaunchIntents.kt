package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.FirstLaunchCoverActivity

/**
 * Intents into the first-launch flow, which starts on the cover screen.
 */
object FirstLaunchIntents {
    @JvmStatic
    fun create(context: Context): Intent = Intent(context, FirstLaunchCoverActivity::class.java)
}
