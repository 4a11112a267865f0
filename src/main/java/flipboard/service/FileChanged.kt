package flipboard.service

/**
 * Used when the server sent a new copy of the file (200), which is now the cached copy.
 */
class FileChanged(bytes: ByteArray?) : BinaryPayload(bytes, false)
