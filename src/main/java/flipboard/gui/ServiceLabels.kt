package flipboard.gui

import android.content.Context
import flipboard.model.ConfigService
import res.R

/** Labels of the actions a service offers on its items. */
object ServiceLabels {

    /**
     * The title of the like action on an item of [service]. The services' configurations carry
     * only the past tense (for the alert after liking), so every service shares the one label.
     */
    @JvmStatic
    fun getLikeLabel(context: Context, @Suppress("UNUSED_PARAMETER") service: ConfigService): String =
        context.getString(R.string.like)
}
