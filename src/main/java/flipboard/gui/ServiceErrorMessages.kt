package flipboard.gui

import android.content.Context
import flipboard.model.ConfigService
import res.R

/** Error messages for actions on a service. */
object ServiceErrorMessages {

    /** A share on [service] failed. */
    @JvmStatic
    fun shareFailed(context: Context, service: ConfigService?): String {
        val title = service?.primaryShareButtonTitle
        return if (title.isNullOrEmpty()) context.getString(R.string.share_error_message)
        else context.getString(R.string.social_error_short_title_format, title)
    }
}
