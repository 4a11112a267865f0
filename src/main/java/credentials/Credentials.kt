package credentials

import android.app.Activity
import android.content.Context
import android.content.Intent

/*
 * The account screens save changed sign-in details to the device's password manager (the
 * credential store of Google Play services). This build carries no client of that store, so it is
 * never available: nothing is read, saved or verified, and every request completes at once through
 * its callback so the screen goes on.
 */

private object CredentialStore {
    @Suppress("UNUSED_PARAMETER")
    fun isAvailable(context: Context): Boolean = false
}

object FeatureFlags {
    /** Saving changed passwords to the password manager. */
    val passwordManager = Feature()

    class Feature internal constructor() {
        fun isEnabled(context: Context): Boolean = CredentialStore.isAvailable(context)
    }
}

object EmailHelperFactory {
    @JvmStatic
    fun isSupported(context: Context): Boolean = CredentialStore.isAvailable(context)
}

/** Saves a changed password to the password manager. */
class CredentialHelper(@Suppress("UNUSED_PARAMETER") activity: Activity) {

    /** Passes on the result of a save request; none is started without a store. */
    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    /**
     * Answers whether the credential is stored under [screenName] (true) or under the account's
     * email (false). Only a stored credential can be under the email, so without a store the
     * answer is the screen name.
     */
    @Suppress("UNUSED_PARAMETER")
    fun promptForUsername(screenName: String?, onAnswer: (Boolean) -> Unit) {
        onAnswer(true)
    }

    /** Replaces the stored password of [username], then runs [onDone]. */
    @Suppress("UNUSED_PARAMETER")
    fun requestAccountChange(activity: Activity, username: String?, password: String, requestCode: Int, onDone: () -> Unit) {
        onDone()
    }
}

/** Moves a stored credential to a changed email address. */
class EmailHelper(private val activity: Activity) {

    /** Passes on the result of a save request; none is started without a store. */
    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    /** Answers whether a credential is stored under [email]; without a store there is none. */
    fun verifyEmail(email: String, onResult: (Boolean) -> Unit) {
        onResult(CredentialStore.isAvailable(activity))
    }

    /** Stores [password] under [email], giving up after [timeoutMillis], then runs [onDone]. */
    @Suppress("UNUSED_PARAMETER")
    fun saveCredentials(activity: Activity, email: String, password: String, timeoutMillis: Long, onDone: () -> Unit) {
        onDone()
    }
}
