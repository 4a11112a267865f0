package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import android.util.Log
import androidx.collection.ArrayMap
import com.flipboard.goldengate.d_2
import flipboard.io.NetworkInterceptors
import flipboard.io.NetworkManager
import flipboard.json.fromJson
import flipboard.json.fromJsonBytes
import flipboard.json.fromJsonStream
import flipboard.json.toJson
import flipboard.json.writeJsonToFile
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.util.Logger
import flipboard.util.freeMemory
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import localization.currentLocaleName
import okhttp3.Interceptor
import okhttp3.Response
import reporting.logError
import reporting.logException
import tj.m_2
import toolbox.formatText
import toolbox.getMap
import toolbox.getString
import toolbox.hashString
import toolbox.isEmptyText
import toolbox.subscribeOnComputation
import uj.c_2
import ui.UiModule
import vi.e_2

class ComputationWarmUpTask internal constructor() : AsyncTask<Any, Any, c_2>() {
    override fun doInBackground(vararg params: Any): c_2 {
        return m_2.H<Any>().subscribeOnComputation().r0()
    }
}

internal object ChromeOsDeviceCheck : () -> Boolean {
    override fun invoke(): Boolean {
        // This system feature is present on Chrome OS devices that run Android apps.
        return FlipboardManager.instance.appContext.packageManager
            .hasSystemFeature("org.chromium.arc.device_management")
    }
}

internal class NetworkLogWriter(private val log: Logger) : (String) -> Unit {
    override fun invoke(message: String) {
        if (log.isEnabled) {
            // The main logger writes under the bare tag. Other loggers write as "tag: name".
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, message)
        }
    }
}

internal object DisableNetworkingWhenPausedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return appConfig().disableNetworkingWhenPaused
    }
}

/** Reports every Flipboard API url that goes through the client. */
class ApiRequestTrackingInterceptor internal constructor(
    private val manager: FlipboardManager
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url().toString()
        // Only Flipboard API urls are recorded. Every request is passed on unchanged.
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.requestLogger.trackNetworkUrl(url)
        }
        return chain.proceed(request)
    }
}

internal class NetworkManagerFactory(
    private val interceptor: Interceptor,
    private val manager: FlipboardManager
) : () -> NetworkManager {
    override fun invoke(): NetworkManager {
        val log = Logger.create("network")
        return NetworkManager(
            networkClientConfig(),
            NetworkLogWriter(log),
            DisableNetworkingWhenPausedCheck,
            listOf<Interceptor>(ApiRequestTrackingInterceptor(manager), NetworkInterceptors.defaultInterceptor()),
            listOf(interceptor),
            manager.appContext,
            appConfig().pingIntervalSeconds
        )
    }
}

internal object ManagerComponentFactory : () -> ManagerComponent {
    override fun invoke(): ManagerComponent {
        return ManagerComponent()
    }
}

class GoldenGateJsonSerializer internal constructor() : d_2 {
    /**
     * a parses s into tClass; b serializes o back to a JSON string.
     */
    override fun <T> a(s: String, tClass: Class<T>): T {
        return fromJson(s, tClass)
    }

    override fun <T> b(o: T): String {
        return toJson(o)
    }
}

internal object OutOfMemoryHandler : (OutOfMemoryError) -> Unit {
    override fun invoke(outOfMemoryError: OutOfMemoryError) {
        // Memory is freed before the error is reported, so building the report has room to
        // allocate.
        freeMemory()
        logError(outOfMemoryError, "Trying to avoid crash")
    }
}

class DeleteUserRowsRequest internal constructor(
    private val user: User,
    private val manager: FlipboardManager,
    private val table: String
) : DbRequest() {
    override fun run() {
        // uid is bound as an argument, not spliced into the clause. count is the number of rows
        // removed.
        val count = delete("uid = ?", arrayOf(user.uid))
        val log = manager.logger
        if (log.isEnabled) {
            Log.i(
                if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Deleted $count rows for user $user from table $table"
            )
        }
    }
}

/** Merges freshly fetched commentary into the feed items, keeping older twitter comments. */
class CommentaryMergeObserver internal constructor(
    private val itemsById: HashMap<String, FeedItem>,
    private val manager: FlipboardManager,
    private val observer: FlapClient.CommentaryObserver?,
    private val socialIds: ArrayList<String>
) : FlapClient.CommentaryObserver {
    private var retryCount = 0

    override fun notifyFailure(msg: String) {
        val log = Logger.main
        if (log.isEnabled) {
            Log.w(Logger.tag, "Failed to get commentary: $msg")
        }
        // The count is incremented before the check, so at most two retries are made. Each retry
        // passes this same observer, so the count carries over between attempts. No retry is
        // scheduled while offline.
        if (++retryCount <= 2 && manager.networkManager.isConnected) {
            if (log.isEnabled) {
                Log.i(Logger.tag, "    retrying...")
            }
            manager.postDelayed(2000L) {
                manager.flapClient.getCommentary(manager.user, socialIds, this)
            }
        }
        // The downstream observer hears about every failure, retried or not. With the first
        // failure the text ends in "retrying:true"; with the third it ends in "retrying:false".
        observer?.notifyFailure(formatText("%s;retrying:%s", msg, retryCount <= 2))
    }

    override fun notifySuccess(result: CommentaryResult?) {
        if (result?.items != null) {
            for (item in result.items) {
                val feedItem = itemsById[item.id]
                if (feedItem == null) {
                    val log = manager.logger
                    if (log.isEnabled) {
                        Log.w(
                            if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "Null item for " + item.id
                        )
                    }
                    continue
                }
                // If either list is null, the fetched item is passed on unmerged.
                if (feedItem.commentary.commentary != null && item.commentary != null) {
                    val oldComments: List<Commentary> = feedItem.commentary.commentary
                    val newComments: List<Commentary> = item.commentary
                    val merged = ArrayList<Commentary>()
                    // New comments come first, then old twitter comments that the new list lacks.
                    // Comments from other services exist only in the new list after the merge.
                    merged.addAll(newComments)
                    for (oldComment in oldComments) {
                        if ("twitter" == oldComment.service) {
                            // Empty texts never count as a match, so an old twitter comment with
                            // empty text is always kept.
                            val alreadyPresent = newComments.any { newComment ->
                                !isEmptyText(oldComment.text) && !isEmptyText(newComment.text) &&
                                    oldComment.text == newComment.text
                            }
                            if (!alreadyPresent) {
                                merged.add(oldComment)
                                // Counts each kept old comment, so the count matches the merged
                                // list.
                                item.commentCount++
                            }
                        }
                    }
                    item.commentary = merged
                }
                feedItem.setNewCommentary(item)
            }
        }
        // Called even when result or its items are null.
        observer?.notifySuccess(result)
    }
}

class UsersDatabaseHelper internal constructor(
    private val magazinesTable: String,
    version: Int,
    context: Context
) : SQLiteOpenHelper(context, "users-v6.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // magazinesTable is placed straight after CREATE TABLE, so it must hold the table name
        // together with its column list.
        db.execSQL("CREATE TABLE $magazinesTable")
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Kotlin's when does not fall through, so each older version repeats every step of the
        // newer cases below it. A new upgrade step must be added to every earlier case as well.
        // Versions below 4 and from 10 up match no case and are left untouched.
        when (oldVersion) {
            4 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                val log = Logger.main
                if (log.isEnabled) {
                    Log.i(Logger.tag, "Added metaData BLOBs to accounts and sections")
                }
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (log.isEnabled) {
                    Log.i(Logger.tag, "Added descriptor to sections")
                }
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (log.isEnabled) {
                    Log.i(Logger.tag, "Added descriptor to accounts")
                }
                // A failure to create the magazines table is only reported, so the rest of the
                // upgrade still runs.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (log.isEnabled) {
                        Log.i(Logger.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            5 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                val log = Logger.main
                if (log.isEnabled) {
                    Log.i(Logger.tag, "Added descriptor to sections")
                }
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (log.isEnabled) {
                    Log.i(Logger.tag, "Added descriptor to accounts")
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (log.isEnabled) {
                        Log.i(Logger.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            6 -> {
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                val log = Logger.main
                if (log.isEnabled) {
                    Log.i(Logger.tag, "Added descriptor to accounts")
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (log.isEnabled) {
                        Log.i(Logger.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            7 -> {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (Logger.main.isEnabled) {
                        Log.i(Logger.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            8, 9 -> db.execSQL("DROP TABLE IF EXISTS boards")
            else -> {
            }
        }
    }
}

/** Timer that ignores scheduling failures until ten of them have happened. */
class SharedTimer internal constructor() : Timer("shared-timer", true) {
    /**
     * Never reset. The first nine IllegalStateExceptions from scheduling are logged and dropped;
     * the tenth is rethrown.
     */
    var ignoredExceptionCount = 0
        private set
    private val maxIgnoredExceptions = 10

    private fun handleException(e: IllegalStateException) {
        if (++ignoredExceptionCount >= maxIgnoredExceptions) {
            throw e
        }
        if (Logger.main.isEnabled) {
            val tag = Logger.tag
            Log.w(tag, "ignoring timer exception $ignoredExceptionCount", e)
        }
    }

    override fun cancel() {
        super.cancel()
    }

    /**
     * Only this overload and the periodic one below catch failures. Other scheduling methods of
     * Timer throw as usual.
     */
    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleException(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (e: IllegalStateException) {
            handleException(e)
        }
    }
}

internal object ManagerModuleFactory : () -> ManagerModule {
    override fun invoke(): ManagerModule {
        return ManagerModule()
    }
}

internal class SaltedHashFactory(private val value: String) : () -> String {
    override fun invoke(): String {
        // Every derived hash depends on this suffix, so changing it changes all results.
        return hashString(value + "SALT_PLACEHOLDER")
    }
}

internal object UiModuleFactory : () -> UiModule {
    override fun invoke(): UiModule {
        return UiModule()
    }
}

/** Reads the device client id for [clientId] out of apiClients.json. */
class ApiClientsObserver internal constructor(
    private val clientId: String,
    private val manager: FlipboardManager,
    private val observer: FlapClient.ResultObserver<Map<String, Any>>?
) : RemoteWatchedFile.Observer {

    override fun notifyFailure(msg: String) {
        val log = manager.logger
        if (log.isEnabled) {
            Log.w(
                if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "fail loading apiClients: $msg"
            )
        }
        observer?.notifyFailure(msg)
    }

    @Throws(IOException::class)
    override fun notifyFileLoaded(name: String, data: ByteArray, updated: Boolean) {
        // Data that parses to null is reported as an IOException instead of a result.
        val map = fromJsonBytes(data, object : e_2<Map<String, Any>>() {}.e()) as Map<String, Any>?
            ?: throw IOException("Bad data in apiClients.json")
        val containsDevice = map.containsKey("device")
        var deviceClientId: String? = null
        if (containsDevice) {
            val deviceMap = getMap(map, "device")
            if (deviceMap.containsKey(clientId)) {
                deviceClientId = getString(deviceMap, clientId, null)
            }
        }
        // Overwritten on every load, so a file without a matching device entry clears an earlier
        // id.
        manager.deviceApiClientId = deviceClientId
        // Without a device id the observer gets neither success nor failure.
        if (manager.deviceApiClientId != null) {
            observer?.notifySuccess(map)
        }
    }
}

class LocalizedStringsWriter internal constructor(
    private val strings: Map<String, Any?>,
    private val file: File
) : Thread("write-localized-dynamicstrings") {
    override fun run() {
        writeJsonToFile(strings, file)
    }
}

/**
 * Loads the dynamic strings for the current locale, from the cached per-locale file when possible,
 * otherwise from the full data, falling back to the language and then to English.
 */
internal class DynamicStringsLoader(
    private val manager: FlipboardManager,
    private val fileName: String,
    private val forceFullReload: Boolean,
    private val data: ByteArray
) : () -> Unit {
    override fun invoke() {
        try {
            val startTime = System.currentTimeMillis()
            val localeName = currentLocaleName()
            val language = Locale.getDefault().language
            // Throws when fileName has no entry in remoteFiles, which the outer catch handles.
            val remoteFile = manager.remoteFiles[fileName]!!
            // The locale name is appended without a separator. For example "strings" and "fr_FR"
            // give "stringsfr_FR".
            val path = remoteFile.localFile.absolutePath + localeName
            val file = File(path)
            val typeToken = object : e_2<Map<String, *>>() {}
            var strings: Map<String, Any?>?
            if (!forceFullReload && file.exists()) {
                val log = manager.logger
                if (log.isEnabled) {
                    Log.i(
                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Only loading the relevant language"
                    )
                }
                val stream = FileInputStream(file)
                strings = try {
                    fromJsonStream(stream, typeToken.e()) as Map<String, Any?>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    logException(e)
                    file.delete()
                    null
                }
            } else {
                strings = null
            }
            if (strings == null) {
                val log = manager.logger
                if (log.isEnabled) {
                    Log.i(
                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Have to load all languages this time"
                    )
                }
                val allStrings = fromJsonBytes(data, typeToken.e()) as Map<String, Any?>?
                if (allStrings != null) {
                    val selected: Map<String, Any?>
                    // Fallback order is the full locale name, then the bare language, then "en".
                    // If none exists, an empty map is used.
                    if (allStrings.containsKey(localeName)) {
                        selected = getMap(allStrings, localeName)
                    } else if (allStrings.containsKey(language)) {
                        selected = getMap(allStrings, language)
                    } else if (allStrings.containsKey("en")) {
                        selected = getMap(allStrings, "en")
                    } else {
                        if (Logger.main.isEnabled) {
                            Log.w(
                                Logger.tag,
                                "unable to find dynamic strings for " + language + ": keys=" + allStrings.keys
                            )
                        }
                        selected = ArrayMap<String, Any?>()
                    }
                    strings = selected
                    // Even an empty map is cached. The next load without forceFullReload reads it
                    // back and does not retry the fallbacks. The write runs on its own thread, so
                    // dynamicStrings is set before the file exists.
                    LocalizedStringsWriter(selected, file).start()
                } else {
                    // Unparseable full data clears dynamicStrings rather than keeping the old
                    // value.
                    strings = null
                }
            }
            manager.dynamicStrings = strings
            val log = manager.logger
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Loading strings took " + (System.currentTimeMillis() - startTime) + " ms"
                )
            }
        } catch (e: Exception) {
            val log = manager.logger
            if (log.isEnabled) {
                Log.w(
                    if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "failed to parse dynamicStrings.json",
                    e
                )
            }
            logException(e)
        }
    }
}

class StringListTypeToken internal constructor() : e_2<List<String>>()
