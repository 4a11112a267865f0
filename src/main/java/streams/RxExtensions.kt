/*
 * Gives rxjava3 Observable, Single, Maybe, Flowable and Completable, and RxJava 2's Observable,
 * Single and Completable (the types imported with a 2 suffix), one observeOnMainThread each. Every
 * one forwards to util.observeOnMain, and Kotlin picks the util overload that matches the
 * receiver's type.
 */
package streams

import io.reactivex.Completable as Completable2
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.observeOnMain as uObserveOnMain

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = uObserveOnMain()
fun <T : Any> Single<T>.observeOnMainThread(): Single<T> = uObserveOnMain()
fun <T : Any> Maybe<T>.observeOnMainThread(): Maybe<T> = uObserveOnMain()
fun <T : Any> Flowable<T>.observeOnMainThread(): Flowable<T> = uObserveOnMain()
fun Completable.observeOnMainThread(): Completable = uObserveOnMain()
/**
 * The RxJava 2 receivers get no Maybe or Flowable form here.
 */
fun <T : Any> Observable2<T>.observeOnMainThread(): Observable2<T> = uObserveOnMain()
fun <T : Any> Single2<T>.observeOnMainThread(): Single2<T> = uObserveOnMain()
fun Completable2.observeOnMainThread(): Completable2 = uObserveOnMain()
