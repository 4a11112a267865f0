package json

import java.lang.reflect.Type

/** Writes objects as JSON text and reads them back, for stores that keep text. */
open class JsonSerializer {

    open fun serialize(value: Any?): String? = JsonUtil.toJson(value)

    open fun <T> deserialize(text: String?, type: Type): T? = JsonUtil.fromJson<T>(text, type)
}
