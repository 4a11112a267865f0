package flipboard.util

/**
 * A failure while finding the user's location or the local topics for it. type says which step
 * failed and how; cause is the underlying error.
 */
class LocationException(val type: ExceptionType, cause: Throwable?) : Exception(type.errorString, cause) {

    enum class ExceptionType {
        LOCATION_RETRIEVAL_TIMEOUT,
        LOCATION_RETRIEVAL_ERROR,
        LOCAL_TOPIC_TIMEOUT,
        LOCAL_TOPIC_ERROR;

        /** The failure's name in usage events. */
        val errorString: String
            get() = name.lowercase()
    }
}
