package app.feed

import android.app.Activity
import android.view.View
import androidx.lifecycle.LifecycleOwner
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.IntentUtil
import util.bindTo as bindToLifecycle

/**
 * Finding the activity a view is shown in, and tying streams to the life of a view or an
 * activity.
 */
object ActivityUtils {
    /** The activity [view] is shown in; throws when it is not a FlipboardActivity. */
    @JvmStatic
    fun getFlipboardActivity(view: View): FlipboardActivity = IntentUtil.findActivity(view.context) as FlipboardActivity

    @JvmStatic
    fun findFlipboardActivity(view: View): FlipboardActivity = getFlipboardActivity(view)

    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = getFlipboardActivity(view)

    /** The activity [view] is shown in; throws when there is none. */
    @JvmStatic
    fun getActivity(view: View): Activity =
        IntentUtil.findActivity(view.context) ?: throw IllegalStateException("The view is not shown in an activity")

    /** Ends the stream when [view] is detached. */
    @JvmStatic
    fun <T : Any> bindTo(source: Observable<T>, view: View): Observable<T> = source.bindToLifecycle(view)

    @JvmStatic
    fun <T : Any> bindToView(source: Observable<T>, view: View): Observable<T> = source.bindToLifecycle(view)

    /** Ends the stream when [activity] is destroyed. */
    @JvmStatic
    fun <T : Any> bindToActivity(source: Observable<T>, activity: LifecycleOwner): Observable<T> = source.bindToLifecycle(activity)

    /** Opens [item] of [section] as a tap in the feed does. */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, view: View?, section: Section, item: FeedItem, navFrom: String, title: String?) =
        util.openItem(activity, view, section, item, navFrom, title)
}

/** The FlipboardActivity this view is shown in; throws when there is none. */
val View.activity: FlipboardActivity
    get() = ActivityUtils.getFlipboardActivity(this)

/** The FlipboardActivity this view is shown in; throws when there is none. */
fun View.findActivity(): FlipboardActivity = ActivityUtils.getFlipboardActivity(this)

/** Ends the stream when [view] is detached. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = bindToLifecycle(view)

/** Ends the stream when [owner] is destroyed. */
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = bindToLifecycle(owner)

fun <T : Any> Single<T>.bindTo(view: View): Single<T> = bindToLifecycle(view)

fun <T : Any> Single<T>.bindTo(owner: LifecycleOwner): Single<T> = bindToLifecycle(owner)
