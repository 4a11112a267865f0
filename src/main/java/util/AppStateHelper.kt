package util

import android.app.Activity
import io.reactivex.rxjava3.core.Observable

/** The foreground and background changes of [helpers.AppStateHelper], in this package's form. */
object AppStateHelper {

    /** A change of state, with the activity whose start or stop caused it. */
    sealed class Message(val activity: Activity?) {
        class FOREGROUNDED(activity: Activity?) : Message(activity)
        class BACKGROUNDED(activity: Activity?) : Message(activity)
    }

    @JvmStatic
    val events: Observable<Message> = helpers.AppStateHelper.events.map { message ->
        when (message) {
            is helpers.AppStateHelper.Message.FOREGROUNDED -> Message.FOREGROUNDED(message.activity)
            is helpers.AppStateHelper.Message.BACKGROUNDED -> Message.BACKGROUNDED(message.activity)
        }
    }
}
