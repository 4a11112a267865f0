/*
 * Scheduler extensions in package toolkit over rxjava3 and RxJava 2 types, each forwarding to a
 * util extension picked by receiver type. applySchedulers and subscribeOnIoObserveOnMain both
 * reach util.subscribeOnIoAndObserveOnMain for the same four receivers, so either can replace the
 * other. observeOnMain and subscribeOnIo share their names and signatures with package toolbox, so
 * importing both packages' versions in one file makes those calls ambiguous.
 */
package toolkit

import io.reactivex.Completable as Completable2
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.observeOnMain as uObserveOnMain
import util.subscribeOnIo as uSubscribeOnIo
import util.subscribeOnIoAndObserveOnMain as uSubscribeOnIoAndObserveOnMain

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = uSubscribeOnIoAndObserveOnMain()
/**
 * Only Observable, Single, Completable and the RxJava 2 Observable get the combined form; Maybe,
 * Flowable, Single2 and Completable2 have no combined call here.
 */
fun <T : Any> Single<T>.applySchedulers(): Single<T> = uSubscribeOnIoAndObserveOnMain()
fun Completable.applySchedulers(): Completable = uSubscribeOnIoAndObserveOnMain()
fun <T : Any> Observable2<T>.applySchedulers(): Observable2<T> = uSubscribeOnIoAndObserveOnMain()
/**
 * observeOnMain covers eight receivers: five rxjava3 types and three RxJava 2 types.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = uObserveOnMain()
fun <T : Any> Single<T>.observeOnMain(): Single<T> = uObserveOnMain()
fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = uObserveOnMain()
fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> = uObserveOnMain()
fun Completable.observeOnMain(): Completable = uObserveOnMain()
fun <T : Any> Observable2<T>.observeOnMain(): Observable2<T> = uObserveOnMain()
fun <T : Any> Single2<T>.observeOnMain(): Single2<T> = uObserveOnMain()
fun Completable2.observeOnMain(): Completable2 = uObserveOnMain()
/**
 * subscribeOnIo covers the same eight receivers.
 */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = uSubscribeOnIo()
fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = uSubscribeOnIo()
fun <T : Any> Maybe<T>.subscribeOnIo(): Maybe<T> = uSubscribeOnIo()
fun <T : Any> Flowable<T>.subscribeOnIo(): Flowable<T> = uSubscribeOnIo()
fun Completable.subscribeOnIo(): Completable = uSubscribeOnIo()
fun <T : Any> Observable2<T>.subscribeOnIo(): Observable2<T> = uSubscribeOnIo()
fun <T : Any> Single2<T>.subscribeOnIo(): Single2<T> = uSubscribeOnIo()
fun Completable2.subscribeOnIo(): Completable2 = uSubscribeOnIo()
/**
 * Makes the same util call as applySchedulers above.
 */
fun <T : Any> Observable<T>.subscribeOnIoObserveOnMain(): Observable<T> = uSubscribeOnIoAndObserveOnMain()
fun <T : Any> Single<T>.subscribeOnIoObserveOnMain(): Single<T> = uSubscribeOnIoAndObserveOnMain()
fun Completable.subscribeOnIoObserveOnMain(): Completable = uSubscribeOnIoAndObserveOnMain()
fun <T : Any> Observable2<T>.subscribeOnIoObserveOnMain(): Observable2<T> = uSubscribeOnIoAndObserveOnMain()
