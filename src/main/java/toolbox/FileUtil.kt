/*
 * Exposes util.FileUtil helpers as static Java methods, each passing its arguments through
 * unchanged, except asList, which builds its list itself.
 */
package toolbox

import java.io.Closeable
import java.io.File

/** The file, hash and map helpers of util.FileUtil, for the Java callers of this package. */
object FileUtil {
    @JvmStatic fun delete(file: File?): Boolean = util.FileUtil.delete(file)
    @JvmStatic fun close(closeable: Closeable?) = util.FileUtil.close(closeable)
    @JvmStatic fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean = util.FileUtil.getBoolean(map, key, defaultValue)
    @JvmStatic fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? = util.FileUtil.getString(map, key, defaultValue)
    @JvmStatic fun isEmpty(text: CharSequence?): Boolean = util.FileUtil.isEmpty(text)
    @JvmStatic fun hash(text: String): String = util.FileUtil.hash(text)
    /**
     * toList copies the vararg array into a new list, so asList(1, 2) gives [1, 2] and a call with
     * no arguments gives an empty list.
     */
    @JvmStatic fun <T> asList(vararg values: T): List<T> = values.toList()
    @JvmStatic fun clamp(value: Int, min: Int, max: Int): Int = util.FileUtil.clamp(value, min, max)
}
