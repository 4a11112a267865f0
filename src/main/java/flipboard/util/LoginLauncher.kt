package flipboard.util

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity

/** Opens the login screen for the app's own account. */
object LoginLauncher {
    @JvmStatic
    fun launchFlipboardLogin(activity: FlipboardActivity, navFrom: String) {
        activity.startActivity(AccountLoginActivity.createIntent(activity, true, false, navFrom))
    }
}
