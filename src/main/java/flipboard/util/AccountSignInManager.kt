/*
 * Runs password login, account creation and SSO sign-in against the flap client and reports each
 * outcome to a SignInListener. Each entry point builds an RxJava chain that observes on the main
 * thread, sends the response to an on…Response handler and errors to an error handler, and then
 * subscribes with an EmptyObserver. Every handler ends in dispatchSuccess or dispatchFailure,
 * which log analytics or a usage error event before calling the listener on the UI thread.
 * Password login installs a new User2 and reports success only when its sync finishes, while SSO
 * waits for onUserLoggedIn. In Boxer builds, connect and SSO requests first upload the user's
 * pending state.
 */
package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import flipboard.io.FavoritesManager
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import util.observeOnMain
import observers.EmptyObserver
import app.experiments.ExperimentManager
import app.feed.AdjustHelper
import app.feed.CrashReporter
import app.feed.FirstLaunchController
import app.feed.OnboardingState
import io.reactivex.rxjava3.core.Observable
import uh.StringRes
import experiments.ExperimentSettings
import helpers.ResultObserver

object AccountSignInManager {

    /**
     * The constant name is sent as-is as the "method" analytics value in dispatchSuccess and as
     * target_id in trackError, so renaming a constant changes what gets logged.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * Both callbacks arrive through runOnUiThread. credential is null on SSO success and on every
     * failure except login error codes 1102 and 1107.
     */
    interface SignInListener {
        fun onSuccess(method: SignInMethod, hasToc: Boolean, credential: UserCredential?)
        fun onError(message: String?, credential: UserCredential?)
    }

    /**
     * True if the current user has a pending sync or the pending-account flag is set; a missing
     * pref counts as false.
     */
    @JvmStatic
    fun hasPendingAccount(): Boolean {
        val user = FlipboardManager.instance.currentUser
        val prefs = FlipboardManager.instance.prefs
        return user.hasPendingSync() ||
            prefs.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Builds an activated/firstlaunch usage event that carries nav_from, any pending launch values
     * and Adjust attribution. It then advances onboarding state, logs the analytics "activated"
     * event with the source and tracks an Adjust event.
     */
    @JvmStatic
    fun trackActivation(navFrom: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

        // Attach each pending launch value once, then clear it
        val settings = ExperimentSettings
        settings.getReferrer()?.let {
            event.set(UsageEvent.CommonEventData.method, it)
            settings.setReferrer(null)
        }
        settings.getSectionId()?.let {
            event.set(UsageEvent.CommonEventData.section_id, it)
            settings.setSectionId(null)
        }
        settings.getReferUrl()?.let {
            event.set(UsageEvent.CommonEventData.refer_url, it)
            settings.setReferUrl(null)
        }
        settings.getLandingUrl()?.let {
            event.set(UsageEvent.CommonEventData.url, it)
            settings.setLandingUrl(null)
        }

        // The safe calls mean that with no attribution the tracker, campaign and ad group fields
        // are all set to null.
        val attribution = Adjust.getAttribution()
        event.set(UsageEvent.CommonEventData.tracker_token, attribution?.trackerToken)
        event.set(UsageEvent.CommonEventData.ad_campaign, attribution?.campaign)
        event.set(UsageEvent.CommonEventData.ad_group, attribution?.adgroup)
        event.submit()

        // The non-Boxer signup path in logOut sets state 2 instead.
        OnboardingState.setOnboardingState(3)

        val properties = Bundle().apply {
            putString("source", navFrom)
        }
        FlipboardManager.instance.analytics.logEvent("activated", properties)

        Adjust.trackEvent(AdjustHelper.createEvent("ADJUST_EVENT_TOKEN"))
    }


    /**
     * The message depends only on connectivity: offline gives the offline text, otherwise the
     * try-again text. The failure is tracked as an existing-account flipboard login with no error
     * type.
     */
    private fun reportLoginError(resultListener: SignInListener, e: Throwable?) {
        val message = if (!FlipboardManager.instance.networkManager.isConnected) {
           FlipboardManager.instance.context.getString(StringRes.fl_account_login_failed_offline_message)
        } else {
            FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
        }
        dispatchFailure(resultListener, SignInMethod.flipboard, message, null, true)
    }

    /**
     * A non-null idToken marks the credential as SmartLock. fullName is always null and
     * isSavedCredential always false on this path.
     */
    fun signIn(usernameOrEmail: String, password: String, idToken: String?, isNewAccount: Boolean, resultListener: SignInListener) {
        val userCredential = UserCredential(usernameOrEmail, null, password, idToken, idToken != null, false)
        login2(userCredential, isNewAccount, resultListener)
    }

    /**
     * On success it saves the experiments and takes the nested userInfo if there is one, otherwise
     * the response itself. It then builds a User2 and makes it current, resets sync state,
     * refreshes favorites and starts a sync. The listener hears nothing until onSyncFinished sees
     * a final status.
     */
    private fun onLoginResponse(resultListener: SignInListener, credential: UserCredential, responseData: UserInfo) {
        if (responseData.success) {
            ExperimentManager.saveServerExperiments(responseData.experiments)
            val userInfo = responseData.userInfo ?: responseData
            val user = User2(userInfo.userid)
            user.setMyServices(userInfo.myServices)
            user.setMagazines(userInfo.magazines)
            FlipboardManager.instance.setCurrentUser(user)
            FlipboardManager.instance.currentUser.resetSyncState()
            FavoritesManager.refreshFavorites()
            FlipboardManager.instance.currentUser.startSync { user, status, _ ->
                onSyncFinished(resultListener, credential, user, status, null)
            }
        } else {
            var errorMessage: String?
            val isPasswordSavedSuccessfully: Boolean
            var userCredential: UserCredential? = null
            // Example: errorcode 1107 without loginDetails gives account_login_error_message,
            // error type "1107" and the credential handed back. Any other code, say 500, gives the
            // try-again text and a null credential.
            when (responseData.errorcode) {
                1102, 1107 -> {
                    if (responseData.loginDetails != null && responseData.loginDetails!!.error == 3111) {
                        isPasswordSavedSuccessfully = true
                        errorMessage = responseData.errormessage
                    } else {
                        isPasswordSavedSuccessfully = true
                        errorMessage = FlipboardManager.instance.context.getString(StringRes.account_login_error_message)
                    }
                }
                else -> {
                    errorMessage = FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
                    isPasswordSavedSuccessfully = false
                }
            }

            if (isPasswordSavedSuccessfully) {
                userCredential = credential
            }
            dispatchFailure(resultListener, SignInMethod.flipboard, errorMessage, responseData.errorcode.toString(), true, userCredential)
        }
    }

    /**
     * Example: hasToc true with a SmartLock credential that is not saved logs "logged_in" with
     * method "flipboard" and smart_lock_usage_type "sign_in_hint". hasToc false logs
     * "created_account".
     */
    private fun dispatchSuccess(resultListener: SignInListener, method: SignInMethod, hasToc: Boolean, credential: UserCredential?) {
        val eventName = if (hasToc) "logged_in" else "created_account"
        val bundle = Bundle().apply {
            putString("method", method.name)
            credential?.let {
                if (it.isSmartLock) {
                    putString("smart_lock_usage_type", if (it.isSavedCredential) "saved_credential" else "sign_in_hint")
                }
            }
        }
        FlipboardManager.instance.analytics.logEvent(eventName, bundle)

        FlipboardManager.instance.runOnUiThread{ resultListener.onSuccess(method, hasToc, credential) }
    }

    /**
     * The error is tracked before the listener runs. credential defaults to null, so callers that
     * don't pass it report failures without one.
     */
    private fun dispatchFailure(resultListener: SignInListener, signInMethod: SignInMethod, message: String?, errorType: String?, isExisting: Boolean, credential: UserCredential? = null) {
        trackError(errorType, signInMethod, isExisting)
        FlipboardManager.instance.runOnUiThread { resultListener.onError(message, credential) }
    }

    /**
     * Only SYNC_SUCCEEDED and SYNC_FAILED finish the login, so a failed sync still reports
     * success. Other statuses are ignored, and the listener keeps waiting for a later callback.
     * hasToc is always true here.
     */
    private fun onSyncFinished(resultListener: SignInListener, credential: UserCredential, user: User2, syncStatus: User.Message, o: Any?) {
        if (syncStatus == User.Message.SYNC_SUCCEEDED || syncStatus == User.Message.SYNC_FAILED) {
            FlipboardManager.instance.markFirstLaunchDone()
            dispatchSuccess(resultListener, SignInMethod.flipboard, true, credential)
        }
    }

    /**
     * login true sets nav_from to "signin", otherwise "signup". The SignInMethod enum itself is
     * stored as target_id.
     */
    fun trackError(type: String?, signInMethod: SignInMethod, login: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set(UsageEvent.CommonEventData.nav_from, if (login) "signin" else "signup")
        event.submit()
    }

    /**
     * With login false it runs first-launch setup: Boxer builds track activation, others set
     * onboarding state 2, and default sections are added. In every case it then marks first launch
     * done, turns ads off and removes the Play Store redirect pref.
     */
    fun logOut(login: Boolean, navFrom: String) {
        if (!login) {
            if (FlipboardManager.instance.isBoxer) {
                trackActivation(navFrom)
            } else {
                OnboardingState.setOnboardingState(2)
            }
            FirstLaunchController.addDefaultSections()
        }
        val fm = FlipboardManager.instance
        fm.markFirstLaunchDone()
        fm.adsEnabled = false
        fm.prefs.edit().remove("key_playstore_flipit_redirect").apply()
    }

    /**
     * Boxer builds send the service name "briefing_plus", all others "flipboard".
     */
    fun connect2(usernameOrEmail: String, password: String, fullName: String?, idToken: String?, resultListener: SignInListener) {
        val service = if (FlipboardManager.instance.isBoxer) "briefing_plus" else "flipboard"
        // syncPendingState wraps the connect request, so it is sent only after any pending state
        // is uploaded. The handlers follow it, so a failed upload reaches the listener too.
        val responseObservable = FlipboardManager.instance.flapClient.client.connect(usernameOrEmail, fullName, password, null, service, idToken)
                .syncPendingState()
                .observeOnMain()
                .doOnNext { userInfo -> this.onConnectResponse(resultListener, usernameOrEmail, fullName, password, idToken, userInfo) }
                .doOnError { e -> this.onConnectError(resultListener, e) }
        // Nothing is sent until this subscribe. All results are handled in the doOnNext/doOnError
        // side effects, so EmptyObserver needs no logic.
        responseObservable.subscribe(EmptyObserver())
    }

    /**
     * The listener gets a null message and the event has no error type; it is tracked as signup.
     */
    private fun onConnectError(resultListener: SignInListener, throwable: Throwable?) {
        dispatchFailure(resultListener, SignInMethod.flipboard, null, null, false)
    }

    /**
     * A null response fails with a fixed message. An unsuccessful response passes the server's
     * errormessage on with no error type.
     */
    private fun onConnectResponse(resultListener: SignInListener, usernameOrEmail: String, fullName: String?, password: String, idToken: String?, responseData: UserInfo?) {
        if (responseData == null) {
            dispatchFailure(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
        } else if (responseData.success) {
            ExperimentManager.saveServerExperiments(responseData.experiments)
            val userInfo = responseData.userInfo ?: responseData
            val oldUserId = userInfo.userid
            // The current user is replaced only when the returned id differs. With the same id the
            // existing user is kept, and only its services and magazines are overwritten.
            if (oldUserId != FlipboardManager.instance.currentUser.userid) {
                val newUser = User2(oldUserId)
                newUser.initialize()
                FlipboardManager.instance.setCurrentUser(newUser)
            }

            val currentUser = FlipboardManager.instance.currentUser
            currentUser.setMyServices(userInfo.myServices)
            currentUser.setMagazines(userInfo.magazines)

            // The credential is rebuilt from the inputs of connect2, with SmartLock set when
            // idToken is non-null.
            dispatchSuccess(resultListener, SignInMethod.flipboard, responseData.hasToc, UserCredential(usernameOrEmail, fullName, password, idToken, idToken != null, false))
        } else {
            dispatchFailure(resultListener, SignInMethod.flipboard, responseData.errormessage, null, false)
        }
    }

    /**
     * Outside Boxer the request is returned unchanged. In Boxer, if a pending state exists, it is
     * cleared when the chain is built, before the upload runs. The request is then subscribed
     * inside flatMap after the upload emits. An upload error is logged as non-fatal and travels
     * down the chain, so the request is skipped and the caller's doOnError handles it.
     */
    private fun Observable<UserInfo>.syncPendingState(): Observable<UserInfo> =
        if (FlipboardManager.instance.isBoxer) {
            val user = FlipboardManager.instance.currentUser
            user.runBeforeSync { true }
            user.pendingState?.let {
                user.pendingState = null
                user.syncToServerEvents(it).doOnError {
                    CrashReporter.logNonFatal(RuntimeException("Error upsyncing state before creating an account", it))
                }.flatMap { this }
            } ?: this
        } else {
            this
        }

    /**
     * The existing-account flag is passed as true or null, never false.
     */
    fun login2(userCredential: UserCredential, isExisting: Boolean, resultListener: SignInListener) {
        val loginObservable = FlipboardManager.instance.flapClient.client.login(userCredential.email, userCredential.password, if (isExisting) true else null)
        loginObservable
            .observeOnMain()
            .doOnNext { responseData -> onLoginResponse(resultListener, userCredential, responseData) }
            .doOnError { e -> reportLoginError(resultListener, e) }
            .subscribe(EmptyObserver())
    }

    /**
     * The method is resolved first, so an unsupported service throws IllegalArgumentException
     * before any request. A blank token fails at once with error type empty_token. isExisting
     * chooses the login endpoint or the connect endpoint.
     */
    fun signInWithSsoToken(serviceIdentifier: String, token: String, redirectUri: String?, credential: String?, isExisting: Boolean, resultListener: SignInListener) {
        val signInMethod = signInMethodFor(serviceIdentifier)
        if (token.isBlank()) {
            dispatchFailure(resultListener, signInMethod, null, UsageEvent.EventDataType.empty_token.name, isExisting)
            return
        }

        val signInObservable = if (isExisting) {
            FlipboardManager.instance.flapClient.client.loginWithSsoToken(serviceIdentifier, token, redirectUri, credential)
        } else {
            FlipboardManager.instance.flapClient.client.connectWithSsoToken(serviceIdentifier, token, redirectUri, credential
                    )
        }
        signInObservable.syncPendingState().observeOnMain()
                .doOnNext { responseData -> onSsoResponse(resultListener, signInMethod, isExisting, responseData) }
                .doOnError { throwable -> onSsoError(resultListener, signInMethod, isExisting, throwable) }
                .subscribe(EmptyObserver())
    }

    /**
     * A null response is tracked as "empty_flap_response". An unsuccessful one passes the server's
     * message and its errorcode as the type. Success saves experiments and hands the response to
     * onUserLoggedIn.
     */
    private fun onSsoResponse(resultListener: SignInListener, signInMethod: SignInMethod, isExisting: Boolean, responseData: UserInfo?) {
        if (responseData == null) {
            dispatchFailure(resultListener, signInMethod, "Unexpected null response from flap", "empty_flap_response", isExisting)
            return
        } else if (!responseData.success) {
            dispatchFailure(resultListener, signInMethod, responseData.errormessage, responseData.errorcode.toString(), isExisting)
            return
        }
        ExperimentManager.saveServerExperiments(responseData.experiments)
        FlipboardManager.instance.onUserLoggedIn(responseData, object : ResultObserver<FlipboardManager, FlipboardManager.LoginResult, Any> {
            // The LoginResult is not checked, so any result dispatches success. First launch is
            // marked done only for existing accounts, and no credential is passed.
            override fun onResult(sender: FlipboardManager?, message: FlipboardManager.LoginResult?, data: Any?) {
                if (isExisting) {
                    FlipboardManager.instance.markFirstLaunchDone()
                }
                dispatchSuccess(resultListener, signInMethod, responseData.hasToc, null)
            }
        })
    }

    /**
     * The throwable's message is used both as the text shown to the listener and as the tracked
     * error type.
     */
    private fun onSsoError(resultListener: SignInListener, signInMethod: SignInMethod, isExisting: Boolean, throwable: Throwable) {
        dispatchFailure(resultListener, signInMethod, throwable.message, throwable.message, isExisting)
    }

    /**
     * Example: "googleplus" maps to google. "flipboard" or any other value throws, because
     * password sign-in never goes through this mapping.
     */
    fun signInMethodFor(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "facebook" -> SignInMethod.facebook
            "twitter" -> SignInMethod.twitter
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            else ->  throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Carries the login inputs so a listener can save them. isSmartLock is set exactly when a
     * SmartLock id token was supplied.
     */
    class UserCredential(
        val email: String,
        val fullName: String?,
        val password: String,
        val smartLockIdToken: String?,
        val isSmartLock: Boolean,
        val isSavedCredential: Boolean
    )
}
