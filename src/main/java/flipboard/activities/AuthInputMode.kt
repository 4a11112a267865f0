/*
 * Pairs each step of the email and password auth flow with the string resources shown for its
 * header, subheader and action button, and says whether the password length limit applies to that
 * step.
 */
package flipboard.activities

import androidx.annotation.StringRes
import flipboard.app.R

enum class AuthInputMode(@param:StringRes @field:StringRes val headerTextResId: Int,
                                  @param:StringRes @field:StringRes val subheaderTextResId: Int,
                                  @param:StringRes @field:StringRes val buttonTextResId: Int,
                                  val enforcePasswordCharacterLimit: Boolean) {

    INPUT_EMAIL(R.string.auth_enter_email, R.string.auth_enter_email_subheader,
            R.string.next, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.auth_log_in, R.string.auth_log_in_subheader,
            R.string.next, false),
    INPUT_PASSWORD_LOGIN(R.string.auth_log_in, R.string.auth_log_in_subheader,
            R.string.auth_log_in, false),
    /**
     * Sign-up is the only mode with enforcePasswordCharacterLimit set; the two login-related modes
     * share header and subheader and differ only in button text.
     */
    INPUT_PASSWORD_SIGNUP(R.string.auth_sign_up, R.string.auth_sign_up_subheader,
            R.string.auth_sign_up, true)
}
