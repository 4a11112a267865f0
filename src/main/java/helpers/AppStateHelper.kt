package helpers

import android.app.Activity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Whether the app is in the foreground, counted from the activities started and not yet stopped.
 * The first start brings the app to the foreground; the last stop sends it to the background.
 */
object AppStateHelper {

    /** A change of state, with the activity whose start or stop caused it. */
    sealed class Message(val activity: Activity?) {
        class FOREGROUNDED(activity: Activity?) : Message(activity)
        class BACKGROUNDED(activity: Activity?) : Message(activity)
    }

    /** The same changes in the form the app's manager reads them. */
    sealed class Event(private val activity: Activity?) {
        fun activity(): Activity? = activity

        class Foreground(activity: Activity?) : Event(activity)
        class Background(activity: Activity?) : Event(activity)
    }

    private val messages = PublishSubject.create<Message>().toSerialized()
    private var startedCount = 0

    @JvmStatic
    val events: Observable<Message> = messages.hide()

    @JvmStatic
    fun events(): Observable<Event> = events.map { message ->
        when (message) {
            is Message.FOREGROUNDED -> Event.Foreground(message.activity)
            is Message.BACKGROUNDED -> Event.Background(message.activity)
        }
    }

    @JvmStatic
    @Synchronized
    fun isForeground(): Boolean = startedCount > 0

    @JvmStatic
    fun activityStarted(activity: Activity) {
        val foregrounded = synchronized(this) { startedCount++ == 0 }
        if (foregrounded) {
            messages.onNext(Message.FOREGROUNDED(activity))
        }
    }

    @JvmStatic
    fun activityStopped(activity: Activity) {
        val backgrounded = synchronized(this) {
            if (startedCount > 0) --startedCount == 0 else false
        }
        if (backgrounded) {
            messages.onNext(Message.BACKGROUNDED(activity))
        }
    }
}
