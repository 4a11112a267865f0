package json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/** JSON text from and to objects, with one shared Gson. */
object JsonUtil {

    @JvmStatic
    val gson: Gson = Gson()

    /** [value] as JSON text; null for a null value. */
    @JvmStatic
    fun toJson(value: Any?): String? = value?.let { gson.toJson(it) }

    /** The object of [type] the text describes; null for null text or text that does not parse. */
    @JvmStatic
    fun <T> fromJson(text: String?, type: Type): T? {
        if (text == null) {
            return null
        }
        return try {
            gson.fromJson<T>(text, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    @JvmStatic
    fun <T> fromJson(text: String?, type: Class<T>): T? = fromJson<T>(text, type as Type)
}

/** The receiver as JSON text. */
fun Any.toJson(): String = JsonUtil.gson.toJson(this)
