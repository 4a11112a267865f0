/*
 * Gives RxJava 3 types, and the RxJava 2 types imported with a 2 suffix, several names for the
 * same five util functions; each is a one-line delegation with nothing added. The util functions
 * are imported under u-prefixed names so that each body plainly calls util and not the extension
 * it declares. Names in a group make the same call for the same receivers: applySchedulers and
 * ioToMain; observeOnMain and observeOnMainThread; subscribeInBackground, subscribeOnBackground
 * and subscribeOnIo; subscribeOnMain and subscribeOnMainThread.
 */
package extensions

import io.reactivex.Completable as Completable2
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.observeOnMain as uObserveOnMain
import util.subscribeOnComputation as uSubscribeOnComputation
import util.subscribeOnIo as uSubscribeOnIo
import util.subscribeOnIoAndObserveOnMain as uSubscribeOnIoAndObserveOnMain
import util.subscribeOnMain as uSubscribeOnMain

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = uSubscribeOnIoAndObserveOnMain()
/**
 * Single and Completable of RxJava 3 get the same util call. Of the RxJava 2 types, only
 * Observable2 has an applySchedulers here.
 */
fun <T : Any> Single<T>.applySchedulers(): Single<T> = uSubscribeOnIoAndObserveOnMain()
fun Completable.applySchedulers(): Completable = uSubscribeOnIoAndObserveOnMain()
fun <T : Any> Observable2<T>.applySchedulers(): Observable2<T> = uSubscribeOnIoAndObserveOnMain()
/**
 * ioToMain covers exactly the four receivers of applySchedulers and makes the same call.
 */
fun <T : Any> Observable<T>.ioToMain(): Observable<T> = uSubscribeOnIoAndObserveOnMain()
fun <T : Any> Single<T>.ioToMain(): Single<T> = uSubscribeOnIoAndObserveOnMain()
fun Completable.ioToMain(): Completable = uSubscribeOnIoAndObserveOnMain()
fun <T : Any> Observable2<T>.ioToMain(): Observable2<T> = uSubscribeOnIoAndObserveOnMain()
/**
 * Delegates to util's observeOnMain for all five RxJava 3 types and for the three RxJava 2 types
 * below.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = uObserveOnMain()
fun <T : Any> Single<T>.observeOnMain(): Single<T> = uObserveOnMain()
fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = uObserveOnMain()
fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> = uObserveOnMain()
fun Completable.observeOnMain(): Completable = uObserveOnMain()
fun <T : Any> Observable2<T>.observeOnMain(): Observable2<T> = uObserveOnMain()
/**
 * Single2 and Completable2 resolve to util overloads for those types, so util has to declare
 * observeOnMain for them as well.
 */
fun <T : Any> Single2<T>.observeOnMain(): Single2<T> = uObserveOnMain()
fun Completable2.observeOnMain(): Completable2 = uObserveOnMain()
/**
 * observeOnMainThread repeats observeOnMain receiver for receiver.
 */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = uObserveOnMain()
fun <T : Any> Single<T>.observeOnMainThread(): Single<T> = uObserveOnMain()
fun <T : Any> Maybe<T>.observeOnMainThread(): Maybe<T> = uObserveOnMain()
fun <T : Any> Flowable<T>.observeOnMainThread(): Flowable<T> = uObserveOnMain()
fun Completable.observeOnMainThread(): Completable = uObserveOnMain()
fun <T : Any> Observable2<T>.observeOnMainThread(): Observable2<T> = uObserveOnMain()
fun <T : Any> Single2<T>.observeOnMainThread(): Single2<T> = uObserveOnMain()
fun Completable2.observeOnMainThread(): Completable2 = uObserveOnMain()
/**
 * subscribeInBackground calls util's subscribeOnIo for all eight receivers.
 */
fun <T : Any> Observable<T>.subscribeInBackground(): Observable<T> = uSubscribeOnIo()
fun <T : Any> Single<T>.subscribeInBackground(): Single<T> = uSubscribeOnIo()
fun <T : Any> Maybe<T>.subscribeInBackground(): Maybe<T> = uSubscribeOnIo()
fun <T : Any> Flowable<T>.subscribeInBackground(): Flowable<T> = uSubscribeOnIo()
fun Completable.subscribeInBackground(): Completable = uSubscribeOnIo()
fun <T : Any> Observable2<T>.subscribeInBackground(): Observable2<T> = uSubscribeOnIo()
fun <T : Any> Single2<T>.subscribeInBackground(): Single2<T> = uSubscribeOnIo()
fun Completable2.subscribeInBackground(): Completable2 = uSubscribeOnIo()
/**
 * subscribeOnBackground makes the same call under a second name.
 */
fun <T : Any> Observable<T>.subscribeOnBackground(): Observable<T> = uSubscribeOnIo()
fun <T : Any> Single<T>.subscribeOnBackground(): Single<T> = uSubscribeOnIo()
fun <T : Any> Maybe<T>.subscribeOnBackground(): Maybe<T> = uSubscribeOnIo()
fun <T : Any> Flowable<T>.subscribeOnBackground(): Flowable<T> = uSubscribeOnIo()
fun Completable.subscribeOnBackground(): Completable = uSubscribeOnIo()
fun <T : Any> Observable2<T>.subscribeOnBackground(): Observable2<T> = uSubscribeOnIo()
fun <T : Any> Single2<T>.subscribeOnBackground(): Single2<T> = uSubscribeOnIo()
fun Completable2.subscribeOnBackground(): Completable2 = uSubscribeOnIo()
/**
 * subscribeOnComputation exists only for Observable, Single and Completable of RxJava 3 and for
 * Observable2; Maybe, Flowable, Single2 and Completable2 have none.
 */
fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = uSubscribeOnComputation()
fun <T : Any> Single<T>.subscribeOnComputation(): Single<T> = uSubscribeOnComputation()
fun Completable.subscribeOnComputation(): Completable = uSubscribeOnComputation()
fun <T : Any> Observable2<T>.subscribeOnComputation(): Observable2<T> = uSubscribeOnComputation()
/**
 * subscribeOnIo keeps util's own name, so code in this package can write the same call that util
 * code does.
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
 * subscribeOnMain and subscribeOnMainThread cover the same four receivers as applySchedulers.
 */
fun <T : Any> Observable<T>.subscribeOnMain(): Observable<T> = uSubscribeOnMain()
fun <T : Any> Single<T>.subscribeOnMain(): Single<T> = uSubscribeOnMain()
fun Completable.subscribeOnMain(): Completable = uSubscribeOnMain()
fun <T : Any> Observable2<T>.subscribeOnMain(): Observable2<T> = uSubscribeOnMain()
fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> = uSubscribeOnMain()
fun <T : Any> Single<T>.subscribeOnMainThread(): Single<T> = uSubscribeOnMain()
fun Completable.subscribeOnMainThread(): Completable = uSubscribeOnMain()
fun <T : Any> Observable2<T>.subscribeOnMainThread(): Observable2<T> = uSubscribeOnMain()
