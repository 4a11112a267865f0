package events

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import toolbox.EventBus

/** The app-wide bus of events such as logging out. */
class AppEvents private constructor() : EventBus<Any>() {
    companion object {
        private val instance = AppEvents()

        @JvmStatic
        fun getInstance(): AppEvents = instance
    }
}

/** The user was logged out; [restarting] when the app starts over afterwards. */
data class LogoutEvent(val restarting: Boolean)

/** An event of the experiments a user takes part in. */
sealed class ExperimentEvent

/** Logging in ended with an account that already existed. */
class ExistingUserEvent : ExperimentEvent()

/** Logging in ended with a newly made account. */
class NewUserEvent : ExperimentEvent()

/** Where experiment events are logged: they go out on the app's event bus. */
class ExperimentSettings private constructor() {
    fun log(event: ExperimentEvent) {
        AppEvents.getInstance().post(event)
    }

    companion object {
        private val instance = ExperimentSettings()

        @JvmStatic
        fun get(): ExperimentSettings = instance
    }
}

/** Callbacks told, on the main thread, of each string posted (such as a branding key). */
object Observers {
    private val bus = EventBus<String>()

    @JvmStatic
    fun post(value: String) = bus.post(value)

    @JvmStatic
    fun subscribe(callback: (String) -> Unit): Disposable =
        bus.events().observeOn(AndroidSchedulers.mainThread()).subscribe { callback(it) }
}
