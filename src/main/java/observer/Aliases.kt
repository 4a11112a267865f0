/*
 * Names in this package for the observers and toolbox observer classes.
 */
package observer

typealias EmptyObserver<T> = observers.EmptyObserver<T>

typealias Observer<S, M, A> = toolbox.Observer<S, M, A>
