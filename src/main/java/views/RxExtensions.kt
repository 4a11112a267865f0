/*
 * Extensions on Observable, Single, Completable and Maybe that tie a stream to a View or a
 * LifecycleOwner through bindTo, with bindToActivity for the first three taking an owner only.
 * Each body forwards to util's function of the same kind. The import aliases give util's functions
 * names that differ from the ones declared here, so each body calls util's version rather than
 * itself. The result keeps the receiver's stream type, so a chain goes on with the same operators
 * after the call.
 */
package views

import android.view.View
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.bindTo as uBindTo
import util.bindToActivity as uBindToActivity

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = uBindTo(view)
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = uBindTo(owner)
fun <T : Any> Single<T>.bindTo(view: View): Single<T> = uBindTo(view)
fun <T : Any> Single<T>.bindTo(owner: LifecycleOwner): Single<T> = uBindTo(owner)
fun Completable.bindTo(view: View): Completable = uBindTo(view)
fun Completable.bindTo(owner: LifecycleOwner): Completable = uBindTo(owner)
fun <T : Any> Maybe<T>.bindTo(view: View): Maybe<T> = uBindTo(view)
fun <T : Any> Maybe<T>.bindTo(owner: LifecycleOwner): Maybe<T> = uBindTo(owner)
fun <T : Any> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> = uBindToActivity(owner)
fun <T : Any> Single<T>.bindToActivity(owner: LifecycleOwner): Single<T> = uBindToActivity(owner)
fun Completable.bindToActivity(owner: LifecycleOwner): Completable = uBindToActivity(owner)
