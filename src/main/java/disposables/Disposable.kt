/*
 * Gives this package RxJava 3's Disposable under the same name.
 */
package disposables

typealias Disposable = io.reactivex.rxjava3.disposables.Disposable
