package firstlaunch

import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.bindToActivity as uBindToActivity

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> = uBindToActivity(owner)
fun <T : Any> Single<T>.bindToActivity(owner: LifecycleOwner): Single<T> = uBindToActivity(owner)
fun Completable.bindToActivity(owner: LifecycleOwner): Completable = uBindToActivity(owner)
