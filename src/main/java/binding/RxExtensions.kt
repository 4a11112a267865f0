package binding

import android.view.View
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.bindToView as uBindToView

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = uBindToView(view)
fun <T : Any> Single<T>.bindToView(view: View): Single<T> = uBindToView(view)
fun Completable.bindToView(view: View): Completable = uBindToView(view)
