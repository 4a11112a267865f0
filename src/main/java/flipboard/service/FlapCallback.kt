package flipboard.service

import flipboard.activities.FlipboardActivity

/**
 * A social action's callback tied to the screen that started it. Results arrive on a background
 * thread and are passed on on the main thread; a request to log in to a service again shows the
 * relogin dialog unless [notifyServiceError] is overridden.
 */
abstract class FlapCallback : FlapApi.SocialCallback {

    abstract fun getActivity(): FlipboardActivity

    abstract fun notifySuccess(obj: Map<String, Any>)

    abstract fun notifyFailure(msg: String)

    open fun notifyServiceError(serviceId: String, errorMessage: String) {
        ServiceAlerts.showReloginDialog(serviceId, null, errorMessage, true)
    }

    override fun onSuccess(result: Map<String, Any>) {
        FlipboardManager.instance.runOnMain { notifySuccess(result) }
    }

    override fun onError(errorMessage: String?) {
        FlipboardManager.instance.runOnMain { notifyFailure(errorMessage ?: "") }
    }

    override fun onReloginRequired(service: String?, errorMessage: String?) {
        FlipboardManager.instance.runOnMain { notifyServiceError(service ?: "", errorMessage ?: "") }
    }
}
