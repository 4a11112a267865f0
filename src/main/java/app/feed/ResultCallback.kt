package app.feed

/** Told of one result of type [T]. */
fun interface ResultCallback<T> {
    fun onResult(arg: T)
}
