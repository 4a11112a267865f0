/*
 * Records API requests and responses as JSON files in a cache subdirectory for debugging.
 * loggingInterceptor lets each request proceed. When the entry counts as an API request and a
 * response came back, it copies and decodes the body and parses it into a map, or into a list of
 * streamed items for updateFeed URLs. writeEntry then saves one file per request and trims the
 * directory to the 50 newest files, and getLogEntries reads them back newest first. IOExceptions
 * from the chain are rethrown unchanged.
 */
package flipboard.io

import android.util.Log
import androidx.collection.arrayMapOf
import okhttp3.Response
import okhttp3.Interceptor
import flipboard.json.JsonConverter
import flipboard.model.RequestLogEntry
import flipboard.service.AppManager
import flipboard.util.Logger
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Stores network logs for debugging.
 */
object RequestLogStore {

    /**
     * Resolved when the object is first used, so the app context must already exist by then.
     */
    private val logDirectory = File(AppManager.instance.context.cacheDir, "requestLogs")

    init {
        // A plain file with the directory's name is removed first, because mkdirs cannot create a
        // directory over it.
        if (logDirectory.isFile) logDirectory.delete()
        logDirectory.mkdirs()
    }

    /**
     * Tracks and stores information about a network request.
     */
    val loggingInterceptor = Interceptor { chain ->
        val request = chain.request()

        val requestLogEntry = RequestLogEntry()
        requestLogEntry.url = request.url().toString()
        requestLogEntry.startTimeUTC = System.currentTimeMillis()

        var response: Response? = null
        var networkError: IOException? = null

        try {
            response = chain.proceed(request)
            // Takes the URL from the response's request, which can differ from the original after
            // redirects.
            requestLogEntry.url = response.request().url().toString()
        } catch (e: IOException) {
            networkError = e
        }

        // Only API requests that got a response are recorded; all other requests pass through
        // unlogged.
        if (requestLogEntry.isFlipboardApiRequest() && response != null) {
            try {
                requestLogEntry.flJobId = AppManager.instance.networkManager.getJobId(response)
                requestLogEntry.httpMethod = request.method()

                if (networkError != null) {
                    requestLogEntry.response = arrayMapOf("exception" to networkError)
                } else {
                    requestLogEntry.statusCode = response.code()
                    // peekBody copies the bytes into a separate body, so the caller's response
                    // body stays unread; Int.MAX_VALUE lifts the size limit.
                    val bodyCopy = response.peekBody(Int.MAX_VALUE.toLong())

                    // This is the size of the copied bytes before any decompression.
                    requestLogEntry.responseSizeBytes = bodyCopy.contentLength()

                    // Get the content, handling whatever's in "Content-Encoding"
                    var input = bodyCopy.byteStream()
                    // Unlike openDecodedStream, an unknown encoding is not an error here; the
                    // bytes are parsed as they are.
                    val encoding = response.header("Content-Encoding")
                    if (encoding != null) {
                        if (encoding.equals("gzip", ignoreCase = true)) {
                            input = GZIPInputStream(input)
                        } else if (encoding.equals("deflate", ignoreCase = true)) {
                            input = InflaterInputStream(input)
                        }
                    }

                    if (requestLogEntry.url.contains("updateFeed")) {
                        // Collect the streamed feed items one by one.
                        val bodyItems = JsonConverter.fromJsonStreaming(input, Map::class.java)
                        // Keeping every streamed item can run out of memory on large feeds; in
                        // that case the entry stores a note instead, and finally closes the
                        // iterator either way.
                        try {
                            val streamedItems = mutableListOf<Map<*, *>?>()

                            while (bodyItems.hasNext()) {
                                val nextItem = bodyItems.next() as Map<*, *>?
                                streamedItems.add(nextItem)
                            }
                            requestLogEntry.response = arrayMapOf("streamed" to streamedItems)
                        } catch (e: OutOfMemoryError) {
                            if (Logger.main.isEnabled) {
                                Log.e(Logger.tag(), "Out of memory parsing network request response for debugging", e)
                            }
                            requestLogEntry.response = arrayMapOf("client-side error" to "out of memory while parsing for this log entry")
                        } finally {
                            bodyItems.close()
                        }
                    } else {
                        // A JSON object's keys are always strings.
                        @Suppress("UNCHECKED_CAST")
                        requestLogEntry.response = JsonConverter.fromJson(input, Map::class.java) as Map<String, Any>?
                    }
                }
            } catch (e: Exception) {
                // Any decode or parse failure is stored in the entry as its message and does not
                // affect the response returned to the caller.
                if (Logger.main.isEnabled) {
                    Log.d(Logger.tag(), "Request was: " + requestLogEntry.url, e)
                }
                requestLogEntry.response = arrayMapOf("client-side error" to e.message)
            }

            requestLogEntry.finished = true

            writeEntry(requestLogEntry)
        }

        if (networkError != null) {
            // The network failure is rethrown after any logging, so the caller sees the same
            // exception as without this interceptor.
            throw networkError
        }
        // With no IOException caught, proceed returned normally, so response is set.
        response!!
    }

    @Synchronized
    private fun writeEntry(requestLogEntry: RequestLogEntry) {
        // The file name joins the start time and the write time in milliseconds; the delete clears
        // any file of the same name before writing.
        val logFile = File(logDirectory, "${requestLogEntry.startTimeUTC}-${System.currentTimeMillis()}.json")
        logFile.delete()
        JsonConverter.writeToFile(requestLogEntry, logFile)

        logDirectory.listFiles()?.let { entryFiles ->
            val sorted = entryFiles.sortedWith(NewestFirstFileComparator())
            // Keeps the 50 newest files by last-modified time; for example, with 53 files the
            // three oldest are deleted.
            val toDelete = sorted.drop(50)
            for (file in toDelete) {
                file.delete()
            }
        }
    }

    fun getLogEntries(): List<RequestLogEntry> {
        return logDirectory.listFiles()?.let { entryFiles ->
            entryFiles.sortedWith(NewestFirstLogFileComparator()).mapNotNull {
                JsonConverter.readFromFile(it, RequestLogEntry::class.java)
            }
        } ?: emptyList()
    }

}
