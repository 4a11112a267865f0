package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.InflaterInputStream

/**
 * A stand-in for the app's API server, which can't be had here. It runs inside the app's own
 * process, bound to 127.0.0.1 on a free port; [start] gives its address, and the app is pointed at
 * it through the "flap.baseUrl" system property. It answers the calls the app's code makes (the
 * v1 API, the static files, usage uploads at /usage, the ad server at /flint/, the issue tracker
 * at /jira/rest/api/2/ and the app's update and rating page at /app/) in the shapes the app's
 * models parse. Every answer is computed
 * from data.json beside this file and from the request; what the app changes (favorites, boards,
 * magazines, comments, accounts...) is kept in memory for as long as the process runs.
 */
object ApiServer {

    internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    private var http: HttpServer? = null

    /** The data the answers are computed from, loaded from data.json when the server starts. */
    lateinit var data: StandInData
        private set

    /** The folder of data.json, which also holds the image files its items name. */
    internal var folder = File(".")
        private set

    /** Where the stand-in answers, without a trailing slash, e.g. "http://127.0.0.1:40123". */
    @JvmStatic
    var address = ""
        private set

    /**
     * Starts the stand-in (once per process) and returns its base address with a trailing slash,
     * for the "flap.baseUrl" property. The data file is read relative to the working directory,
     * which is the project folder for Maven's test runs.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(dataFile: File = File("stubs/server/data.json")): String {
        if (http == null) {
            folder = dataFile.absoluteFile.parentFile
            data = gson.fromJson(dataFile.readText(), StandInData::class.java).also { it.prepare() }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange -> answer(exchange) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
            server.start()
            http = server
            address = "http://127.0.0.1:${server.address.port}"
        }
        return "$address/"
    }

    /** The path of every call answered, in order ("v1/curator/acceptContributorInvite/1002", ...): what the app sent. */
    @JvmStatic
    val calls: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private fun answer(exchange: HttpExchange) {
        val answer = try {
            val call = Call.read(exchange)
            calls.add(call.path.joinToString("/"))
            synchronized(data) { route(call) } ?: Answer.json(mapOf("success" to false, "errormessage" to "No such call: ${call.path.joinToString("/")}"), 404)
                .also { println("API stand-in: no answer for ${exchange.requestMethod} ${exchange.requestURI.rawPath}") }
        } catch (e: Exception) {
            e.printStackTrace()
            Answer.json(mapOf("success" to false, "errormessage" to e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        // The app takes only answers that carry this header as the server's own (StaticFileCache).
        exchange.responseHeaders.add("X-Flipboard-Server", "api-stand-in")
        answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val body = if (answer.status == 304 || exchange.requestMethod == "HEAD") ByteArray(0) else answer.body
        exchange.sendResponseHeaders(answer.status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    private fun route(c: Call): Answer? {
        val p = c.path
        return when (p.firstOrNull()) {
            "v1" -> if (p.getOrNull(1) == "static") data.staticFile(c, p.getOrNull(2).orEmpty())
            else {
                val name = "${p.getOrNull(1)}/${p.getOrNull(2)}"
                data.feedCall(c, name) ?: data.accountCall(c, name) ?: data.socialCall(c, name)
            }
            "usage" -> data.usage(c)
            "flint" -> data.ads(c)
            "jira" -> data.tracker(c, p.drop(4))
            "app" -> Answer(200, "<h1>${data.services[0].asJsonObject.get("name").asString} ${data.config.get("appLatestVersion").asString}</h1>".toByteArray(), "text/html")
            "images" -> data.images[p.getOrNull(1)]?.let { Answer(200, it, "image/jpeg") }
                ?: File(folder, p.getOrNull(1).orEmpty()).takeIf { it.isFile }?.let { Answer(200, it.readBytes(), "image/png") }
            "media" -> data.items[p.getOrNull(1)?.substringBefore('.')]?.takeIf { it.get("type")?.asString == "audio" }?.let { Answer(200, silence(it.get("duration")?.asInt ?: 1), "audio/mpeg") }
            else -> null
        }
    }
}

/** One request as the handlers read it: path segments, query and form parameters, the body. */
class Call(
    val method: String,
    val path: List<String>,
    private val query: Map<String, List<String>>,
    private val form: Map<String, List<String>>,
    val body: ByteArray,
    /** The If-None-Match header: the ETag of the copy the app already has. */
    val knownEtag: String? = null,
) {
    /** A query parameter, else a form field. */
    fun param(name: String): String? = query[name]?.firstOrNull() ?: form[name]?.firstOrNull()

    /** Every value of a repeated query parameter and form field. */
    fun params(name: String): List<String> = query[name].orEmpty() + form[name].orEmpty()

    /** The user the call is made for: the userid parameter, else the path's uid segment. */
    val uid: String
        get() = param("userid") ?: path.getOrNull(3) ?: "0"

    companion object {
        fun read(exchange: HttpExchange): Call {
            var body = exchange.requestBody.use { it.readBytes() }
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "deflate" && body.isNotEmpty()) {
                body = InflaterInputStream(body.inputStream()).use { it.readBytes() }
            }
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val form = if (type.startsWith("application/x-www-form-urlencoded")) parse(String(body, Charsets.UTF_8)) else emptyMap()
            val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            return Call(exchange.requestMethod, path, parse(exchange.requestURI.rawQuery), form, body,
                exchange.requestHeaders.getFirst("If-None-Match"))
        }

        private fun parse(raw: String?): Map<String, List<String>> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }
                .map { it.substringBefore('=') to decode(it.substringAfter('=', "")) }
                .groupBy({ decode(it.first) }, { it.second })

        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
    }
}

/** What the stand-in sends back. */
class Answer(val status: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: Any?, status: Int = 200) = Answer(status, ApiServer.gson.toJson(value).toByteArray())

        /** Values one after another, as the app's streaming parser reads a feed. */
        fun stream(values: List<Any>) = Answer(200, values.joinToString("\n") { ApiServer.gson.toJson(it) }.toByteArray())

        fun ok(vararg fields: Pair<String, Any?>) = json(mapOf("success" to true, *fields))

        fun failed(message: String, vararg fields: Pair<String, Any?>) = json(mapOf("success" to false, "errormessage" to message, *fields))
    }
}

/** An audio item's clip: [seconds] of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 1152 samples each). */
internal fun silence(seconds: Int): ByteArray {
    val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(413)
    return ByteArray(frame.size * (seconds * 44100 / 1152)) { frame[it % frame.size] }
}

// ---------------------------------------------------------------- static files, usage, ads, tracker

/** v1/static/NAME: the files the app watches, with an ETag so an unchanged file answers 304. */
internal fun StandInData.staticFile(c: Call, name: String): Answer? {
    val value: Any = when (name) {
        // The app's update and rating pages are paths in the data, answered here at /app/.
        "config.json" -> with(config, *listOf("appDownloadURL", "AppRatingURL").map { it to config.get(it)?.asString?.let { path -> ApiServer.address + path } }.toTypedArray())
        "services.json" -> mapOf("services" to services)
        "dynamicStrings.json" -> dynamicStrings
        "apiClients.json" -> apiClients
        "trendingSearches.json" -> trendingSearches
        "editorialBoards.json" -> mapOf("success" to true, "results" to topics.map { topicInfo(it.remoteid) })
        "contentGuide.json" -> mapOf(
            "sections" to contentGuide.map { folder ->
                mapOf("title" to folder.title, "groupid" to folder.groupid, "sections" to folder.sections.map { sectionInfo(it) })
            },
            "editions" to editions.map { edition ->
                edition.deepCopy().apply { addProperty("currentEdition", get("locale")?.asString == (c.param("locale_cg") ?: c.param("locale"))) }
            })
        else -> return null
    }
    val body = ApiServer.gson.toJson(value).toByteArray()
    val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(body).joinToString("") { "%02x".format(it) } + "\""
    return Answer(if (c.knownEtag == etag) 304 else 200, body, headers = mapOf("ETag" to etag))
}

/** Usage uploads: the deflated form field "data" holds a JSON list of events, which are kept. */
internal fun StandInData.usage(c: Call): Answer {
    val events = ApiServer.gson.fromJson(c.param("data") ?: "[]", JsonArray::class.java)
    events.forEach { usageEvents.add(it.asJsonObject) }
    return Answer.ok("count" to usageEvents.size)
}

/** The ad server: a plain stand-in for an ad service, with no ads to give. */
internal fun StandInData.ads(c: Call): Answer = when (c.path.getOrNull(2)) {
    "promoted" -> Answer.json(mapOf("stream" to emptyList<Any>()))
    else -> Answer.json(mapOf("ads" to emptyList<Any>()))
}

/** The issue tracker: user search over the accounts, numbered issues and their attachments. */
internal fun StandInData.tracker(c: Call, p: List<String>): Answer? = when {
    p == listOf("user", "search") -> {
        val q = c.param("query").orEmpty().lowercase()
        Answer.json(accounts.filter { q.isNotEmpty() && (it.realName.lowercase().contains(q) || it.username.lowercase().contains(q)) }
            .map { mapOf("accountId" to it.userid, "displayName" to it.realName, "avatarUrls" to emptyMap<String, String>()) })
    }
    p == listOf("issue") && c.method == "POST" -> {
        val fields = ApiServer.gson.fromJson(String(c.body, Charsets.UTF_8), JsonObject::class.java)
        issues.add(JsonObject().apply { add("fields", fields.get("fields")); addProperty("attachments", 0) })
        Answer.json(mapOf("id" to "${issues.size}", "key" to "APP-${issues.size}"), 201)
    }
    p.size == 3 && p[0] == "issue" && p[2] == "attachments" -> {
        val issue = issues.getOrNull(p[1].substringAfter("APP-").toIntOrNull()?.minus(1) ?: -1) ?: return null
        val names = Regex("filename=\"([^\"]+)\"").findAll(String(c.body, Charsets.ISO_8859_1)).map { it.groupValues[1] }.toList()
        issue.addProperty("attachments", issue.get("attachments").asInt + names.size)
        Answer.json(names.map { mapOf("filename" to it) })
    }
    else -> null
}
