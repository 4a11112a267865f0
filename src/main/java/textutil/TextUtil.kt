package textutil

typealias StringFormatter = util.StringFormatter

fun format(format: String, vararg args: Any?): String = util.StringFormatter.format(format, *args)

/** The text, trimmed, as it is to be shown; null when nothing is left. */
fun String.toDisplayText(): String? = trim().takeIf { it.isNotEmpty() }
