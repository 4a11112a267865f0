package json

/** A data class read from and written as JSON; its text form is its JSON. */
abstract class BaseJsonModel {
    fun toJson(): String = JsonUtil.gson.toJson(this)

    override fun toString(): String = toJson()
}
