/*
 * Extension functions that fix where RxJava streams do their work (subscribeOn) and where they
 * deliver results (observeOn). Most of them hand one of the IO, computation or main-thread
 * schedulers to the library's own operator. Reexposed wraps a stream, and its subscribe extension
 * builds the IO and main-thread chain when it is called.
 */
package util

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.Completable as Completable2
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2
import io.reactivex.android.schedulers.AndroidSchedulers as AndroidSchedulers2
import io.reactivex.schedulers.Schedulers as Schedulers2

// Scheduler shorthands for the streams of the app (RxJava 3, with RxJava 2 forms for the callers
// that still use it).

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = subscribeOn(Schedulers.io())
fun <T : Any> Maybe<T>.subscribeOnIo(): Maybe<T> = subscribeOn(Schedulers.io())
fun <T : Any> Flowable<T>.subscribeOnIo(): Flowable<T> = subscribeOn(Schedulers.io())
fun Completable.subscribeOnIo(): Completable = subscribeOn(Schedulers.io())
/**
 * The RxJava 2 forms need the RxJava 2 schedulers, because the two libraries' types do not mix.
 */
fun <T : Any> Observable2<T>.subscribeOnIo(): Observable2<T> = subscribeOn(Schedulers2.io())
fun <T : Any> Single2<T>.subscribeOnIo(): Single2<T> = subscribeOn(Schedulers2.io())
fun Completable2.subscribeOnIo(): Completable2 = subscribeOn(Schedulers2.io())

/**
 * The computation scheduler uses a pool bounded by the CPU count, so it suits CPU work, not
 * blocking IO.
 */
fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Single<T>.subscribeOnComputation(): Single<T> = subscribeOn(Schedulers.computation())
fun Completable.subscribeOnComputation(): Completable = subscribeOn(Schedulers.computation())
fun <T : Any> Observable2<T>.subscribeOnComputation(): Observable2<T> = subscribeOn(Schedulers2.computation())

/**
 * Puts the subscription itself, and the upstream setup it starts, on the main thread.
 */
fun <T : Any> Observable<T>.subscribeOnMain(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())
fun <T : Any> Single<T>.subscribeOnMain(): Single<T> = subscribeOn(AndroidSchedulers.mainThread())
fun Completable.subscribeOnMain(): Completable = subscribeOn(AndroidSchedulers.mainThread())
fun <T : Any> Observable2<T>.subscribeOnMain(): Observable2<T> = subscribeOn(AndroidSchedulers2.mainThread())

/**
 * observeOn always hands items over through the main looper, even when they are already emitted on
 * the main thread.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
fun Completable.observeOnMain(): Completable = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Observable2<T>.observeOnMain(): Observable2<T> = observeOn(AndroidSchedulers2.mainThread())
fun <T : Any> Single2<T>.observeOnMain(): Single2<T> = observeOn(AndroidSchedulers2.mainThread())
fun Completable2.observeOnMain(): Completable2 = observeOn(AndroidSchedulers2.mainThread())

fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())
fun <T : Any> Single<T>.observeOnIo(): Single<T> = observeOn(Schedulers.io())

fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())
fun <T : Any> Single<T>.observeOnComputation(): Single<T> = observeOn(Schedulers.computation())

/** Work on the IO scheduler, results on the main thread. */
fun <T : Any> Observable<T>.subscribeOnIoAndObserveOnMain(): Observable<T> = subscribeOnIo().observeOnMain()
/**
 * Wherever subscribeOn stands, upstream work runs on IO. The observeOn that follows moves only
 * what comes after it to the main thread.
 */
fun <T : Any> Single<T>.subscribeOnIoAndObserveOnMain(): Single<T> = subscribeOnIo().observeOnMain()
fun Completable.subscribeOnIoAndObserveOnMain(): Completable = subscribeOnIo().observeOnMain()
/**
 * These calls resolve to the RxJava 2 extensions above, chosen by the receiver type.
 */
fun <T : Any> Observable2<T>.subscribeOnIoAndObserveOnMain(): Observable2<T> = subscribeOnIo().observeOnMain()

/** Without a scheduler given: results are observed on the main thread. */
fun <T : Any> Observable<T>.observeOn(): Observable<T> = observeOnMain()
/**
 * With no argument, the call resolves to this extension, because the library's member observeOn
 * requires a scheduler.
 */
fun <T : Any> Single<T>.observeOn(): Single<T> = observeOnMain()

/** Without a scheduler given: the work is subscribed on the IO scheduler. */
fun <T : Any> Observable<T>.subscribeOn(): Observable<T> = subscribeOnIo()
fun <T : Any> Single<T>.subscribeOn(): Single<T> = subscribeOnIo()

/** A request of the API client as a stream whose work runs on the IO scheduler. */
fun <T : Any> Observable<T>.toFlapObservable(): Observable<T> = subscribeOnIo()
/**
 * The single becomes an Observable that emits its one value and then completes.
 */
fun <T : Any> Single<T>.toFlapObservable(): Observable<T> = toObservable().subscribeOnIo()

/**
 * A call held back until [subscribe] is asked for: the stream it gives runs on the IO scheduler
 * and is observed on the main thread.
 */
class Reexposed<T : Any>(val source: Observable<T>)

/**
 * Nothing is subscribed here; the source runs only when the stream returned by subscribe() is
 * subscribed.
 */
fun <T : Any> Observable<T>.reexpose(): Reexposed<T> = Reexposed(this)
fun <T : Any> Single<T>.reexpose(): Reexposed<T> = Reexposed(toObservable())

/**
 * Each call wraps the same source anew, so subscribing to two results subscribes to the source
 * twice.
 */
fun <T : Any> Reexposed<T>.subscribe(): Observable<T> = source.subscribeOnIoAndObserveOnMain()

/**
 * These are other names for observeOnMain.
 */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOnMain()
fun <T : Any> Single<T>.observeOnMainThread(): Single<T> = observeOnMain()
fun <T : Any> Maybe<T>.observeOnMainThread(): Maybe<T> = observeOnMain()
fun Completable.observeOnMainThread(): Completable = observeOnMain()
