package flipboard.gui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.service.FlipboardManager
import rx.EmptyObserver

/**
 * The user's count of unread notifications. Observers get the latest count; the first observer
 * starts a fetch from the server.
 */
object NotificationCounts {
    private val unreadCount = MutableLiveData<Int>()

    fun observe(owner: LifecycleOwner, onCountChanged: (Int) -> Unit) {
        unreadCount.observe(owner) { onCountChanged(it) }
        if (unreadCount.value == null) refresh()
    }

    /** Fetches the unread count; a failed fetch leaves the last count. */
    fun refresh() {
        FlipboardManager.instance.flapClient.client.getUnreadCount("flipboard")
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : EmptyObserver<flipboard.model.flapresponse.UnreadNotificationsResponse>() {
                override fun onNext(t: flipboard.model.flapresponse.UnreadNotificationsResponse) {
                    unreadCount.value = t.unreadCount
                }
            })
    }
}
