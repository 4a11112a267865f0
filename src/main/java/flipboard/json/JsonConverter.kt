package flipboard.json

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import json.JsonUtil

/**
 * JSON reading and writing for the app's models, on Gson. Parse failures of whole documents give
 * null; streams of values are read one value at a time.
 */
object JsonConverter {

    /** The app's shared Gson. */
    @JvmStatic
    val gson: Gson
        get() = JsonUtil.gson

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = fromJson(json, type as Type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? {
        if (json == null) return null
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    @JvmStatic
    fun <T> fromJson(json: ByteArray?, type: Class<T>): T? = fromJson(json?.toString(Charsets.UTF_8), type)

    @JvmStatic
    fun <T> fromJson(json: ByteArray?, type: Type): T? = fromJson<T>(json?.toString(Charsets.UTF_8), type)

    @JvmStatic
    fun <T> fromJson(input: InputStream, type: Class<T>): T? = fromJson(input, type as Type)

    @JvmStatic
    fun <T> fromJson(input: InputStream, type: Type): T? {
        return try {
            InputStreamReader(input, Charsets.UTF_8).use { gson.fromJson<T>(it, type) }
        } catch (e: JsonParseException) {
            null
        }
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun toJsonElement(value: Any?): JsonElement = gson.toJsonTree(value)

    @JvmStatic
    fun <T> convert(element: JsonElement, type: Class<T>): T? = gson.fromJson(element, type)

    /** Writes the value to the stream, which is flushed but left open. */
    @JvmStatic
    fun writeJson(value: Any?, output: OutputStream) {
        val writer = OutputStreamWriter(output, Charsets.UTF_8)
        gson.toJson(value, writer)
        writer.flush()
    }

    @JvmStatic
    fun writeToFile(value: Any?, file: File) {
        file.outputStream().use { writeJson(value, it) }
    }

    /** Reads the file back, or null when it is missing or does not parse. */
    @JvmStatic
    fun <T> readFromFile(file: File, type: Class<T>): T? {
        return try {
            file.inputStream().use { fromJson(it, type) }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Reads a stream of JSON values, one after another (as a streamed feed sends them), one value
     * per [Iterator.next]. The values may also stand in one top-level array.
     */
    /** A JSON array read into a new mutable list; unreadable JSON gives an empty list. */
    @JvmStatic
    fun <T> listFromJson(json: String, type: json.TypeDescriptor<out List<T>>): MutableList<T> =
        fromJson<List<T>>(json, type.type)?.toMutableList() ?: ArrayList()

    @JvmStatic
    fun <T> fromJsonStreaming(input: InputStream, type: Class<T>): JsonIterator<T> = JsonIterator(input, type)

    class JsonIterator<T> internal constructor(input: InputStream, private val type: Class<T>) : Iterator<T?>, Closeable {
        private val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8)).apply { isLenient = true }
        private var inArray = false

        override fun hasNext(): Boolean {
            var token = reader.peek()
            if (!inArray && token == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                inArray = true
                token = reader.peek()
            }
            if (inArray && token == JsonToken.END_ARRAY) {
                reader.endArray()
                inArray = false
                token = reader.peek()
            }
            return token != JsonToken.END_DOCUMENT
        }

        override fun next(): T? {
            if (!hasNext()) throw NoSuchElementException()
            return gson.fromJson<T>(reader, type)
        }

        override fun close() {
            reader.close()
        }
    }
}

// Shorthands for the converter.

fun <T> fromJson(json: String?, type: Class<T>): T? = JsonConverter.fromJson(json, type)

fun <T> fromJsonBytes(json: ByteArray?, type: Type): T? = JsonConverter.fromJson<T>(json, type)

fun <T> fromJsonStream(input: InputStream, type: Type): T? = JsonConverter.fromJson<T>(input, type)

fun toJson(value: Any?): String = JsonConverter.toJson(value)

fun writeJsonToFile(value: Any?, file: File) = JsonConverter.writeToFile(value, file)
