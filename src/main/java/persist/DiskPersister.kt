/*
 * Maps each key to a file named by its URL-encoded form, so a key with slashes or spaces becomes
 * one flat file name. Every method that touches files is synchronized on the persister, so within
 * one instance a put and a get of the same key never interleave.
 */
package persist

import json.JsonSerializer
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * Keeps objects as files in [dir], one per key, written by [serializer]. A value that cannot be
 * read back (missing, or not parsing) reads as null.
 */
class DiskPersister(private val dir: File, private val serializer: JsonSerializer) {

    /**
     * For example, the key "a/b c" becomes the file "a%2Fb+c".
     */
    private fun fileFor(key: String): File = File(dir, URLEncoder.encode(key, "UTF-8"))

    @Synchronized
    fun put(key: String?, value: Any?) {
        if (key == null) {
            return
        }
        val text = serializer.serialize(value)
        if (text == null) {
            // A value that the serializer turns into null deletes the stored file instead of
            // writing one.
            remove(key)
            return
        }
        dir.mkdirs()
        val target = fileFor(key)
        // The text is written to a .tmp file and renamed, so when the rename works a reader never
        // sees a half-written target. When the rename fails, the target is written directly
        // instead.
        val temp = File(dir, target.name + ".tmp")
        try {
            temp.writeText(text)
            if (!temp.renameTo(target)) {
                target.writeText(text)
                temp.delete()
            }
        } catch (e: IOException) {
            temp.delete()
        }
    }

    @Synchronized
    fun <T> get(key: String?, type: Type): T? {
        if (key == null) {
            return null
        }
        val file = fileFor(key)
        if (!file.isFile) {
            return null
        }
        return try {
            serializer.deserialize<T>(file.readText(), type)
        } catch (e: IOException) {
            null
        }
    }

    fun <T> read(key: String?, type: Class<T>): T? = get<T>(key, type)

    @Synchronized
    fun remove(key: String?) {
        if (key != null) {
            fileFor(key).delete()
        }
    }

    @Synchronized
    fun clear() {
        // Deletes every file in the directory, leftover .tmp files included, but not the directory
        // itself. When the directory is missing, listFiles gives null and nothing happens.
        dir.listFiles()?.forEach { it.delete() }
    }
}
