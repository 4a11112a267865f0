package serialization

import json.JsonUtil

/** Objects as JSON text. */
object JsonSerializer {
    @JvmStatic
    fun <T> toJson(value: T): String? = JsonUtil.toJson(value)
}
