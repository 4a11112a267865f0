package flipboard.gui

import android.content.Context
import flipboard.model.ConfigService
import res.R

/** User-facing messages for likes and shares on a service. */
object SocialStrings {

    private fun serviceName(service: ConfigService?): String = service?.name ?: ""

    /** Asks the user to sign in to [service] before liking. */
    @JvmStatic
    fun likeLoginMessage(context: Context, service: ConfigService?): String =
        context.getString(R.string.service_login_message_format, serviceName(service))

    /** Asks the user to sign in to [service] before sharing. */
    @JvmStatic
    fun shareLoginMessage(context: Context, service: ConfigService?): String =
        context.getString(R.string.service_login_message_format, serviceName(service))

    /**
     * The error for a failed like ([like] true) or unlike on [service]. A failed like names the
     * action: the services' configurations carry only the past tense (for the alert after liking).
     */
    @JvmStatic
    fun likeErrorMessage(context: Context, service: ConfigService?, like: Boolean): String {
        return if (like) {
            context.getString(R.string.like_error_title)
        } else {
            context.getString(R.string.unlike_error_message_format, serviceName(service))
        }
    }
}
