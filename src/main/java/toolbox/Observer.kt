package toolbox

/** Told of the messages a [S] sends: [msg] with its [arg]. */
interface Observer<S, M, A> {
    fun update(observable: S, msg: M, arg: A?)
}
