/*
 * Extension functions that each forward to the util function of the same name. The exceptions are
 * observeOnMainThread, which calls observeOnMain, and pairWithObservable, which calls
 * bindToActivity. They cover the RxJava 3 types and, through the imports aliased with a 2, the
 * io.reactivex (RxJava 2) Observable, Single and Completable. Each returns exactly what the util
 * call returns, so threading and lifecycle behaviour are decided there.
 */
package helpers

import android.view.View
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Completable as Completable2
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import util.bindTo as uBindTo
import util.bindToActivity as uBindToActivity
import util.bindToView as uBindToView
import util.observeOnIo as uObserveOnIo
import util.observeOnMain as uObserveOnMain
import util.subscribeOnIo as uSubscribeOnIo

// Scheduler and lifecycle shorthands of this package; the work is done by the ones in util.

fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = uObserveOnIo()
fun <T : Any> Single<T>.observeOnIo(): Single<T> = uObserveOnIo()
/**
 * Named observeOnMainThread here but backed by util's observeOnMain, so callers in this package
 * and in util reach the same code.
 */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = uObserveOnMain()
fun <T : Any> Single<T>.observeOnMainThread(): Single<T> = uObserveOnMain()
fun <T : Any> Maybe<T>.observeOnMainThread(): Maybe<T> = uObserveOnMain()
fun <T : Any> Flowable<T>.observeOnMainThread(): Flowable<T> = uObserveOnMain()
fun Completable.observeOnMainThread(): Completable = uObserveOnMain()
/**
 * The RxJava 2 overloads share the same names, and Kotlin picks the overload by receiver type, so
 * a call site reads the same for either library.
 */
fun <T : Any> Observable2<T>.observeOnMainThread(): Observable2<T> = uObserveOnMain()
fun <T : Any> Single2<T>.observeOnMainThread(): Single2<T> = uObserveOnMain()
fun Completable2.observeOnMainThread(): Completable2 = uObserveOnMain()
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = uSubscribeOnIo()
fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = uSubscribeOnIo()
fun <T : Any> Maybe<T>.subscribeOnIo(): Maybe<T> = uSubscribeOnIo()
fun <T : Any> Flowable<T>.subscribeOnIo(): Flowable<T> = uSubscribeOnIo()
fun Completable.subscribeOnIo(): Completable = uSubscribeOnIo()
fun <T : Any> Observable2<T>.subscribeOnIo(): Observable2<T> = uSubscribeOnIo()
fun <T : Any> Single2<T>.subscribeOnIo(): Single2<T> = uSubscribeOnIo()
fun Completable2.subscribeOnIo(): Completable2 = uSubscribeOnIo()
/**
 * Each of Observable, Single, Completable and Maybe takes either a View or a LifecycleOwner; every
 * variant calls util's bindTo with that argument.
 */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = uBindTo(view)
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = uBindTo(owner)
fun <T : Any> Single<T>.bindTo(view: View): Single<T> = uBindTo(view)
fun <T : Any> Single<T>.bindTo(owner: LifecycleOwner): Single<T> = uBindTo(owner)
fun Completable.bindTo(view: View): Completable = uBindTo(view)
fun Completable.bindTo(owner: LifecycleOwner): Completable = uBindTo(owner)
fun <T : Any> Maybe<T>.bindTo(view: View): Maybe<T> = uBindTo(view)
fun <T : Any> Maybe<T>.bindTo(owner: LifecycleOwner): Maybe<T> = uBindTo(owner)
/**
 * These are available only for Observable, Single and Completable, and only with a LifecycleOwner.
 */
fun <T : Any> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> = uBindToActivity(owner)
fun <T : Any> Single<T>.bindToActivity(owner: LifecycleOwner): Single<T> = uBindToActivity(owner)
fun Completable.bindToActivity(owner: LifecycleOwner): Completable = uBindToActivity(owner)
fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = uBindToView(view)
fun <T : Any> Single<T>.bindToView(view: View): Single<T> = uBindToView(view)
fun Completable.bindToView(view: View): Completable = uBindToView(view)
/**
 * These call util's bindToActivity, so each behaves the same as the bindToActivity overload for
 * the same receiver type.
 */
fun <T : Any> Observable<T>.pairWithObservable(owner: LifecycleOwner): Observable<T> = uBindToActivity(owner)
fun <T : Any> Single<T>.pairWithObservable(owner: LifecycleOwner): Single<T> = uBindToActivity(owner)
fun Completable.pairWithObservable(owner: LifecycleOwner): Completable = uBindToActivity(owner)
