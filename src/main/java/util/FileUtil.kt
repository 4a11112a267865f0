package util

import app.feed.sha1
import java.io.Closeable
import java.io.File
import java.io.IOException

/** Files, hashes and the loosely typed maps read from the server's JSON. */
object FileUtil {

    /** Deletes [file], with its contents when it is a folder; true when nothing is left. */
    @JvmStatic
    fun delete(file: File?): Boolean = file == null || !file.exists() || file.deleteRecursively()

    /** Closes [closeable], ignoring a failure to close. */
    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }

    /** SHA-1 of the UTF-8 text, in lower case hex. */
    @JvmStatic fun SHA1str(text: String): String = text.sha1()
    @JvmStatic fun hash(text: String): String = text.sha1()

    @JvmStatic fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean =
        when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBoolean()
            is Number -> value.toInt() != 0
            else -> defaultValue
        }

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? =
        map?.get(key)?.toString() ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any>? = map?.get(key) as? Map<String, Any>

    @JvmStatic fun <T> asList(vararg values: T): List<T> = values.toList()

    @JvmStatic fun clamp(value: Int, min: Int, max: Int): Int = maxOf(min, minOf(value, max))

    /** JSON text laid out on indented lines, for reading; text that is not JSON is given back as it is, no text as empty text. */
    @JvmStatic
    fun getPrettyJSON(json: String?): String {
        if (json == null) {
            return ""
        }
        return try {
            com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(@Suppress("DEPRECATION") com.google.gson.JsonParser().parse(json))
        } catch (e: com.google.gson.JsonParseException) {
            json
        }
    }

    /** One object as JSON text. */
    @JvmStatic fun serialize(value: Any?): String? = json.JsonUtil.toJson(value)
}
