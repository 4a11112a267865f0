package streams

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

typealias EmptyObserver<T> = observers.EmptyObserver<T>

typealias EventStream<T> = Observable<T>

/** For flatMap: a list of values becomes its values, one by one. */
class OneByOne<T : Any> : Function<List<T>, ObservableSource<T>> {
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
