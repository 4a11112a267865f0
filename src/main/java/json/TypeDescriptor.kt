package json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The full generic type [T], for reading JSON into it: made as an anonymous subclass
 * (`object : TypeDescriptor<List<Foo>>() {}`), whose superclass keeps the type argument. Made
 * directly, the argument is erased and [type] is only the raw class Object.
 */
open class TypeDescriptor<T> {
    val type: Type = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
}
