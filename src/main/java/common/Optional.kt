package common

/** A value that may be absent, for streams, which cannot carry null itself. */
class Optional<T>(val value: T?) {
    val isPresent: Boolean
        get() = value != null

    fun get(): T = value ?: throw NoSuchElementException("No value present")

    fun orNull(): T? = value
}
