package flipboard.service

import java.util.zip.Deflater
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.Okio

/**
 * Sends [body] compressed with deflate (zlib), matching a "Content-Encoding: deflate" header. The
 * compressed length is not known in advance.
 */
class DeflatorBody(private val body: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = -1L

    override fun writeTo(sink: BufferedSink) {
        val deflated = Okio.buffer(DeflaterSink(sink, Deflater()))
        body.writeTo(deflated)
        deflated.close()
    }
}
