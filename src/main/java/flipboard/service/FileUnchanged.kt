package flipboard.service

/**
 * Used when
 *
 * - The remote file is unchanged (304)
 *- An error happened, fallback to cache
 * - No network, fallback to cache
 */
internal class FileUnchanged(bytes: ByteArray?, fallback: Boolean) : BinaryPayload(bytes, fallback)
