package flipboard.service

/**
 * A payload class where the content is an arbitrary byte array.
 */
open class BinaryPayload(val data: ByteArray?, persistent: Boolean) : FileEvent(persistent)
