package toolbox

import io.reactivex.rxjava3.core.Observable
import helpers.AppStateHelper

/** The app coming to the foreground or going to the background. */
object AppLifecycle {
    sealed class Event {
        object Foregrounded : Event()
        object Backgrounded : Event()
    }

    @JvmStatic
    fun events(): Observable<Event> = AppStateHelper.events.map { message ->
        when (message) {
            is AppStateHelper.Message.FOREGROUNDED -> Event.Foregrounded
            is AppStateHelper.Message.BACKGROUNDED -> Event.Backgrounded
        }
    }
}
