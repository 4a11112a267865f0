package flipboard.service

/**
 * A binary payload that is not persistent.
 */
class PlainPayload(data: ByteArray?) : BinaryPayload(data, false)
