package push

import com.google.firebase.messaging.FirebaseMessaging
import flipboard.service.FlipboardManager
import flipboard.service.User
import observers.EmptyObserver
import util.subscribeOnIo

/**
 * Registers the device's push token with the server for the logged-in user, and moves it when the
 * user changes. The last token sent is kept in the app's preferences, so an unchanged token is only
 * sent again when asked to.
 */
object PushManager {
    private const val PREF_REGISTERED_TOKEN = "push_registered_token"
    private const val PREF_REGISTERED_UID = "push_registered_uid"

    private var user: User? = null

    @JvmStatic
    fun init(user: User) {
        this.user = user
        registerToken(false)
    }

    /** Sends the current token for the current user; [force] sends it even when it was sent before. */
    @JvmStatic
    fun registerToken(force: Boolean) {
        val user = user ?: return
        if (!user.isLoggedIn) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val prefs = FlipboardManager.instance.prefs
            if (!force && token == prefs.getString(PREF_REGISTERED_TOKEN, null) && user.uid == prefs.getString(PREF_REGISTERED_UID, null)) {
                return@addOnSuccessListener
            }
            FlipboardManager.instance.flapClient.client.registerNotificationToken(token)
                .subscribeOnIo()
                .doOnNext { result ->
                    if (result.success) {
                        prefs.edit().putString(PREF_REGISTERED_TOKEN, token).putString(PREF_REGISTERED_UID, user.uid).apply()
                    }
                }
                .subscribe(EmptyObserver())
        }
    }

    /**
     * [user] is now the app's user. A [previousUser] that is no longer logged in here has the token
     * taken off its account first.
     */
    @JvmStatic
    fun onUserChanged(user: User, previousUser: User?) {
        this.user = user
        val prefs = FlipboardManager.instance.prefs
        val registeredToken = prefs.getString(PREF_REGISTERED_TOKEN, null)
        if (previousUser != null && registeredToken != null) {
            FlipboardManager.instance.flapClient.client.unregisterNotificationToken(previousUser.uid, registeredToken)
                .subscribeOnIo()
                .subscribe(EmptyObserver())
            prefs.edit().remove(PREF_REGISTERED_TOKEN).remove(PREF_REGISTERED_UID).apply()
        }
        registerToken(false)
    }
}
