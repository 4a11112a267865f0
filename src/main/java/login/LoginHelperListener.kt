package login

import flipboard.util.AccountSignInManager

/** What a [LoginHelper] reports back to the screen that started a sign-in. */
interface LoginHelperListener {
    /** The service signed the user in and handed over its token; the screen signs in to the app with it. */
    fun startServiceSignIn(serviceName: String, token: String, oauthToken: String?, oauthVerifier: String?)

    fun onSignInCancelled(signInMethod: AccountSignInManager.SignInMethod)

    fun onSignInError(serviceName: String, errorMessage: String?, errorDataType: String?)
}
