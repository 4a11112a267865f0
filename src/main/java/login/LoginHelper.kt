package login

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import flipboard.util.AccountSignInManager
import res.R
import java.util.Locale

/**
 * Signs in through outside services (Google, Facebook, Twitter, Samsung) and the device's saved
 * credentials for the login screen. [isFirstRunOrBriefing] is true when the screen was opened from
 * the briefing or on the app's first run.
 *
 * This build carries no client of those services' sign-in SDKs and no credential store: a
 * service sign-in fails through [LoginHelperListener.onSignInError], there is never a saved
 * credential to offer, and nothing is saved or deleted.
 */
class LoginHelper(
    private val activity: Activity,
    @Suppress("UNUSED_PARAMETER") isFirstRunOrBriefing: Boolean,
    private val listener: LoginHelperListener
) {

    /** Google sign-in needs Google Play services on the device. */
    @Suppress("UNUSED_PARAMETER")
    fun isGoogleEnabled(requestCode: Int): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

    val isFacebookEnabled: Boolean = true

    val isTwitterEnabled: Boolean = true

    /** Samsung accounts are offered on Samsung devices only. */
    @Suppress("UNUSED_PARAMETER")
    fun isSamsungEnabled(requestCode: Int, installRequestCode: Int): Boolean =
        Build.MANUFACTURER.lowercase(Locale.US).contains("samsung")

    @Suppress("UNUSED_PARAMETER")
    fun startSignIn(signInMethod: AccountSignInManager.SignInMethod, isInFirstLaunch: Boolean, isLoginOnly: Boolean, navFrom: String?) {
        // Google is known to the server and AccountSignInManager.signInMethodFor as "googleplus".
        val serviceName = if (signInMethod == AccountSignInManager.SignInMethod.google) "googleplus" else signInMethod.name
        listener.onSignInError(serviceName, activity.getString(R.string.web_authorization_failed), null)
    }

    /** No sign-in activity is started for a result in this build, so no result belongs to this helper. */
    @Suppress("UNUSED_PARAMETER")
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    /**
     * Offers a saved credential through [callback] and answers true when one is offered. There is
     * no credential store, so there is nothing to offer.
     */
    @Suppress("UNUSED_PARAMETER")
    fun trySmartLock(autoSignIn: Boolean, readRequestCode: Int, hintRequestCode: Int, callback: SmartLockHelper.SmartLockCallback): Boolean = false

    /** Saves the credential of a finished sign-in, then runs [onResolved]; with no store it runs at once. */
    @Suppress("UNUSED_PARAMETER")
    fun resolveSignIn(credential: AccountSignInManager.UserCredential?, requestCode: Int, onResolved: () -> Unit) {
        onResolved()
    }

    /** Drops a saved credential that failed to sign in; nothing is ever saved here. */
    @Suppress("UNUSED_PARAMETER")
    fun deleteCredential(credential: AccountSignInManager.UserCredential) = Unit
}
