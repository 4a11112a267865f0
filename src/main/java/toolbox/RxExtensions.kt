/*
 * Scheduler extensions in package toolbox for rxjava3 types and for RxJava 2 types (the ones
 * imported with a 2 suffix). Each is a one-line forward to a util extension, chosen by receiver
 * type. observeOnMain and observeOnMainThread both reach util.observeOnMain. subscribeOnMainThread
 * reaches util.subscribeOnMain. The same signatures also exist in package toolkit (observeOnMain,
 * subscribeOnIo) and package streams (observeOnMainThread). A file that imports both packages'
 * versions gets an ambiguous call.
 */
package toolbox

import io.reactivex.Completable as Completable2
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.observeOnComputation as uObserveOnComputation
import util.observeOnIo as uObserveOnIo
import util.observeOnMain as uObserveOnMain
import util.subscribeOnComputation as uSubscribeOnComputation
import util.subscribeOnIo as uSubscribeOnIo
import util.subscribeOnMain as uSubscribeOnMain

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = uObserveOnComputation()
/**
 * The computation and IO observe forms exist only for Observable and Single.
 */
fun <T : Any> Single<T>.observeOnComputation(): Single<T> = uObserveOnComputation()
fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = uObserveOnIo()
fun <T : Any> Single<T>.observeOnIo(): Single<T> = uObserveOnIo()
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = uObserveOnMain()
fun <T : Any> Single<T>.observeOnMain(): Single<T> = uObserveOnMain()
fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = uObserveOnMain()
fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> = uObserveOnMain()
fun Completable.observeOnMain(): Completable = uObserveOnMain()
fun <T : Any> Observable2<T>.observeOnMain(): Observable2<T> = uObserveOnMain()
fun <T : Any> Single2<T>.observeOnMain(): Single2<T> = uObserveOnMain()
fun Completable2.observeOnMain(): Completable2 = uObserveOnMain()
/**
 * These duplicate the observeOnMain group above, with the same receivers and the same util call.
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
 * subscribeOnComputation covers Observable, Single and Completable plus the RxJava 2 Observable;
 * there is no Single2 form.
 */
fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = uSubscribeOnComputation()
fun <T : Any> Single<T>.subscribeOnComputation(): Single<T> = uSubscribeOnComputation()
fun Completable.subscribeOnComputation(): Completable = uSubscribeOnComputation()
fun <T : Any> Observable2<T>.subscribeOnComputation(): Observable2<T> = uSubscribeOnComputation()
/**
 * subscribeOnIo covers all eight receiver types of the observeOnMain group.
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
 * Only Observable, Single, Completable and the RxJava 2 Observable have this form.
 */
fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> = uSubscribeOnMain()
fun <T : Any> Single<T>.subscribeOnMainThread(): Single<T> = uSubscribeOnMain()
fun Completable.subscribeOnMainThread(): Completable = uSubscribeOnMain()
fun <T : Any> Observable2<T>.subscribeOnMainThread(): Observable2<T> = uSubscribeOnMain()
