package extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose value is made by [initializer] when first read (for instance from a view's
 * resources, once it has them) and can be set afterwards.
 */
class LazyViewProperty<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
