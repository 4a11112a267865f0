package util

import java.util.Locale

/**
 * Formats text with java.util.Formatter patterns. Numbers are written the same way on every
 * device (US locale), so the results can also go into URLs and parameters.
 */
object StringFormatter {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)

    @JvmStatic
    fun join(separator: String, parts: Iterable<*>): String = parts.joinToString(separator)

    @JvmStatic
    fun join(separator: String, parts: Array<*>): String = parts.joinToString(separator)
}
