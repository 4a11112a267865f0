package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delayed initialization of a value on first access; not synchronized.
 */
private class LazyProperty<in R, out V>(private val initializer: (R, KProperty<*>) -> V) : ReadOnlyProperty<R, V> {
    /**
     * A private sentinel rather than null, so an initializer that returns null is cached and never
     * rerun.
     */
    private var value: Any? = UNINITIALIZED

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V {
        if (value == UNINITIALIZED) {
            value = initializer(thisRef, property)
        }
        return value as V
    }

    private object UNINITIALIZED
}
