package login

import flipboard.util.AccountSignInManager

/** Saved credentials offered to the user at sign-in (the device's password manager). */
object SmartLockHelper {

    interface SmartLockCallback {
        fun onCancelled(signInMethod: AccountSignInManager.SignInMethod)

        fun onCredentialSelected(credential: AccountSignInManager.UserCredential)

        /** The user turned the offered credential down; the form is filled from it when there is one. */
        fun onCredentialRejected(credential: AccountSignInManager.UserCredential?)
    }
}
