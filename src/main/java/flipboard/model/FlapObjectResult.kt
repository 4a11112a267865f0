package flipboard.model

/**
 * An answer of the API server that carries one result.
 */
open class FlapObjectResult<T> {
    @JvmField var success: Boolean = false
    @JvmField var errorcode: Int = 0
    @JvmField var code: Int = 0
    @JvmField var errormessage: String? = null
    @JvmField var displaymessage: String? = null
    @JvmField var result: T? = null

    val isSuccessful: Boolean
        get() = success
}
