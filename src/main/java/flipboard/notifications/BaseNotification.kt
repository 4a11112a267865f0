package flipboard.notifications

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A notification the app posts under a fixed id; posting it again replaces the one shown.
 * Subclasses build it, possibly slowly (loading images), so building runs off the main thread.
 */
abstract class BaseNotification(private val id: Int) {

    abstract fun buildNotification(context: Context, channelId: String): Observable<Notification>

    /** Builds the notification in the background and posts it on the given channel. */
    fun show(context: Context, channelId: String) {
        val appContext = context.applicationContext
        buildNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { notification -> NotificationManagerCompat.from(appContext).notify(id, notification) },
                { /* A notification that cannot be built is not shown. */ }
            )
    }
}
