package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Questions about the current user's account.
 */
object AccountHelper {
    /** True while the user reads without an account, so actions kept on the server need a login. */
    @JvmStatic
    fun needsLogin(): Boolean = !FlipboardManager.instance.currentUser.isLoggedIn

    /** True while the user has no account. */
    @JvmStatic
    fun isAnonymousUser(): Boolean = FlipboardManager.instance.currentUser.isAnonymous()
}
