package flipboard.service

import app.feed.AudioPlaybackHelper
import android.app.Activity
import app.support.LocaleOverride
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.collection.ArrayMap
import app.feed.CrashReporter
import app.settings.GeneralSettingsFragment
import com.flipboard.goldengate.JsonSerializer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usebutton.sdk.Button
import events.AppEvents
import events.LogoutEvent
import features.Experiments
import features.WebViewConfig
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipHelper
import flipboard.gui.FlipSettingsProvider
import flipboard.gui.MessageBar
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionTemplates
import flipboard.home.TabletTocActivity
import flipboard.io.FavoritesManager
import flipboard.io.NetworkOnline
import flipboard.io.NetworkInterceptors
import flipboard.io.NetworkManager
import flipboard.json.JsonConverter
import flipboard.json.fromJson
import flipboard.json.fromJsonBytes
import flipboard.json.fromJsonStream
import flipboard.json.toJson
import flipboard.json.writeJsonToFile
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.RequestLogEntry
import flipboard.model.SectionPageTemplate
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppLifecycleHooks
import flipboard.util.LaunchIntents
import flipboard.util.Logger
import flipboard.toolbox.usage.UsageManager
import toolbox.IntentUtil
import flipboard.util.SessionTracker
import flipboard.util.SstreamHelper
import flipboard.util.freeMemory
import helpers.AndroidUtil
import helpers.AppStateHelper
import helpers.Format
import helpers.ResultObserver
import helpers.Util
import helpers.subscribeOnIo
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.StringTokenizer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import localization.currentLocaleName
import misc.AppGlobals
import misc.AppStartTracker
import misc.ColorSets
import misc.FirstLaunchState
import misc.StartupTasks
import misc.TouchInfo
import okhttp3.Interceptor
import okhttp3.Response
import push.PushManager
import reactive.EmptyObserver
import reactive.EventChannel
import reporting.logError
import reporting.logException
import res.BoolIds
import res.FontIds
import storage.LocalStore
import io.reactivex.rxjava3.core.Observable
import toolbox.formatText
import toolbox.getMap
import toolbox.getString
import toolbox.hashString
import toolbox.isEmptyText
import toolbox.subscribeOnComputation
import ui.Appearance
import ui.UiModule
import io.reactivex.rxjava3.disposables.Disposable
import com.google.gson.reflect.TypeToken
import androidx.webkit.WebViewCompat

/**
 * Started once from the manager's second init block; on an AsyncTask thread it subscribes an empty
 * stream through subscribeOnComputation, so that scheduler is first used off the constructing
 * thread. The returned Disposable is the task's result and the manager's call does not keep it.
 */
class ComputationWarmUpTask internal constructor() : AsyncTask<Any, Any, Disposable>() {
    override fun doInBackground(vararg params: Any): Disposable {
        return Observable.empty<Any>().subscribeOnComputation().subscribe()
    }
}

/**
 * Backs the lazy isChromebook flag; it reads FlipboardManager.instance, so the first access must
 * come after a manager has been constructed, otherwise instance throws.
 */
internal object ChromeOsDeviceCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return FlipboardManager.instance.appContext.packageManager
            .hasSystemFeature("org.chromium.arc.device_management")
    }
}

/**
 * Adapts a Logger to the line sink NetworkManager takes: a message is written at debug level only
 * while that logger is enabled, under the bare app tag for the main logger and under the tag
 * followed by ": " and the logger's name for any other, such as the "network" logger made in
 * NetworkManagerFactory.
 */
internal class NetworkLogWriter(private val log: Logger) : (String) -> Unit {
    override fun invoke(message: String) {
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, message)
        }
    }
}

/**
 * The setting is read on every invoke rather than once, so a config change to
 * disableNetworkingWhenPaused applies without rebuilding NetworkManager.
 */
internal object DisableNetworkingWhenPausedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return AppConfig.settings().disableNetworkingWhenPaused
    }
}

/** Reports every Flipboard API url that goes through the client. */
class ApiRequestTrackingInterceptor internal constructor(
    private val manager: FlipboardManager
) : Interceptor {
    /**
     * Only reads the request; an API URL is recorded in crashInfo before the request proceeds, so
     * it is tracked even when the call then fails. Other URLs pass through unrecorded.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url().toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.crashInfo.trackNetworkUrl(url)
        }
        return chain.proceed(request)
    }
}

/**
 * Builds the NetworkManager behind the manager's lazy networkManager property, so it runs once, on
 * first access. The interceptor given at construction goes in the second list, while the first
 * holds the API-tracking interceptor followed by the default one; the ping interval is taken from
 * pingIntervalSeconds in config.
 */
internal class NetworkManagerFactory(
    private val interceptor: Interceptor,
    private val manager: FlipboardManager
) : () -> NetworkManager {
    override fun invoke(): NetworkManager {
        val log = Logger.create("network")
        return NetworkManager(
            SharedPrefs.main(),
            NetworkLogWriter(log),
            DisableNetworkingWhenPausedCheck,
            listOf<Interceptor>(ApiRequestTrackingInterceptor(manager), NetworkInterceptors.defaultInterceptor()),
            listOf(interceptor),
            manager.appContext,
            AppConfig.settings().pingIntervalSeconds.toLong()
        )
    }
}

internal object ManagerComponentFactory : () -> ManagerComponent {
    override fun invoke(): ManagerComponent {
        return ManagerComponent()
    }
}

/**
 * Lets the goldengate Bridge parse and write JSON with the app's own helpers; initialize()
 * installs it through Bridge.setJsonSerializer.
 */
class GoldenGateJsonSerializer internal constructor() : JsonSerializer {
    /**
     * fromJson parses s into tClass; toJson serializes o back to a JSON string. Both hand over to
     * the app's top-level helpers of the same name.
     */
    override fun <T> fromJson(s: String, tClass: Class<T>): T {
        return flipboard.json.fromJson(s, tClass) as T
    }

    override fun <T> toJson(o: T): String {
        return flipboard.json.toJson(o)
    }
}

/**
 * Frees memory first and then logs the error as a non-fatal with a note; it does not rethrow.
 */
internal object OutOfMemoryHandler : (OutOfMemoryError) -> Unit {
    override fun invoke(outOfMemoryError: OutOfMemoryError) {
        freeMemory()
        logError(outOfMemoryError, "Trying to avoid crash")
    }
}

/**
 * Runs inside runDatabaseTransaction, which sets the database and table name on the handler before
 * calling handle. delete is DatabaseHandler's and here removes rows whose uid equals the user's
 * uid; the count is logged, e.g. "Deleted 3 rows for user … from table sections".
 */
class DeleteUserRowsRequest internal constructor(
    private val user: User,
    private val manager: FlipboardManager,
    private val table: String
) : DatabaseHandler() {
    override fun handle() {
        val count = delete("uid = ?", arrayOf(user.uid))
        val log = manager.log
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
    private val observer: FlapApi.CommentaryCallback?,
    private val socialIds: ArrayList<String>
) : FlapApi.CommentaryCallback {
    /**
     * Counts failures across retries; the same observer instance is passed back to
     * fetchCommentary, so the count keeps growing over one request's retries.
     */
    private var retryCount = 0

    override fun onError(msg: String) {
        val log = Logger.main
        if (log.isEnabled) {
            Log.w(Logger.tag, "Failed to get commentary: $msg")
        }
        // Pre-increment: the first and second failures give 1 and 2 and schedule a retry after two
        // seconds when the network is up; the third gives 3 and stops. The caller's observer hears
        // every failure with the flag appended, e.g. "timeout;retrying:true" twice, then
        // "timeout;retrying:false".
        if (++retryCount <= 2 && manager.networkManager.isNetworkAvailable()) {
            if (log.isEnabled) {
                Log.i(Logger.tag, "    retrying...")
            }
            manager.postOnMainDelayed(2000L) {
                // Resends the same ids with manager.user read at retry time, and passes this
                // observer so retryCount carries over. A retry always uses plain fetchCommentary,
                // even when the first call was the section-filtered one.
                manager.flap.fetchCommentary(manager.user, socialIds, this)
            }
        }
        observer?.onError(formatText("%s;retrying:%s", msg, retryCount <= 2))
    }

    override fun onSuccess(result: CommentaryResult?) {
        // A null result or null item list skips merging, but still reaches the caller's onSuccess
        // below.
        if (result?.items != null) {
            for (item in result.items) {
                val feedItem = itemsById[item.id]
                // Ids the server returns that were not asked for are logged and skipped.
                if (feedItem == null) {
                    val log = manager.log
                    if (log.isEnabled) {
                        Log.w(
                            if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "Null item for " + item.id
                        )
                    }
                    continue
                }
                // Merging happens only when both the old and new lists exist; otherwise the new
                // item is applied as it came.
                if (feedItem.commentary.commentary != null && item.commentary != null) {
                    val oldComments: List<Commentary> = feedItem.commentary.commentary
                    val newComments: List<Commentary> = item.commentary
                    val merged = ArrayList<Commentary>()
                    // New comments come first; old comments follow only when they are twitter ones
                    // not already present. Example: old [twitter "hi", twitter "yo", other "x"]
                    // and new [twitter "hi"] give [twitter "hi", twitter "yo"], and commentCount
                    // rises by one; the non-twitter old comment is dropped.
                    merged.addAll(newComments)
                    for (oldComment in oldComments) {
                        if ("twitter" == oldComment.service) {
                            // Texts must match exactly and both be non-empty, so an old twitter
                            // comment with empty text is never taken as a duplicate and is always
                            // kept.
                            val alreadyPresent = newComments.any { newComment ->
                                !isEmptyText(oldComment.text) && !isEmptyText(newComment.text) &&
                                    oldComment.text == newComment.text
                            }
                            if (!alreadyPresent) {
                                merged.add(oldComment)
                                item.commentCount++
                            }
                        }
                    }
                    item.commentary = merged
                }
                // Applied to every matched item, merged or not.
                feedItem.setNewCommentary(item)
            }
        }
        observer?.onSuccess(result)
    }
}

/**
 * Opens users-v6.db at the version passed in (10 from the manager). magazinesTable carries the
 * table name together with its column list, which is why it is spliced straight after CREATE
 * TABLE.
 */
class UsersDatabaseHelper internal constructor(
    private val magazinesTable: String,
    version: Int,
    context: Context
) : SQLiteOpenHelper(context, "users-v6.db", null, version) {

    /**
     * Runs only for a new database and creates all four tables in their current shape, so
     * onUpgrade never runs for them.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $magazinesTable")
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each branch holds every step needed to go from that old version upward; Kotlin's when
        // does not fall through, so steps are repeated per branch. Example: from 5, sections and
        // accounts gain descriptor, magazines is created if absent and boards is dropped; from 8
        // or 9, only boards is dropped. Unlisted versions change nothing, and newVersion is not
        // consulted.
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
                // Creating magazines is wrapped, so a failure there is logged and the upgrade
                // still goes on to drop boards; the ALTER statements above are not wrapped, so a
                // failing one throws out of onUpgrade.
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
     * Counts every IllegalStateException from schedule, including the one finally rethrown; it can
     * be read from outside but is changed only here.
     */
    var ignoredExceptionCount = 0
        private set
    private val maxIgnoredExceptions = 10

    /**
     * java.util.Timer throws IllegalStateException when it was cancelled or the task was already
     * scheduled or cancelled. Pre-increment: failures 1 to 9 are logged and swallowed, and the
     * tenth is rethrown to the caller of schedule. The count never resets.
     */
    private fun handleException(e: IllegalStateException) {
        if (++ignoredExceptionCount >= maxIgnoredExceptions) {
            throw e
        }
        if (Logger.main.isEnabled) {
            val tag = Logger.tag
            Log.w(tag, "ignoring timer exception $ignoredExceptionCount", e)
        }
    }

    /**
     * Only defers to Timer; after a cancel, every schedule call fails and counts toward the limit
     * above.
     */
    override fun cancel() {
        super.cancel()
    }

    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleException(e)
        }
    }

    /**
     * The periodic form gets the same counting and rethrow as the one-shot form.
     */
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

/**
 * Hashes the given text with a fixed suffix only when first read; isPinValid wraps it in a lazy
 * delegate, so nothing is hashed when no pins are configured.
 */
internal class SaltedHashFactory(private val value: String) : () -> String {
    override fun invoke(): String {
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
    private val observer: FlapApi.ResultCallback<Map<String, Any>>?
) : RemoteFile.Observer {

    /**
     * Only logs and passes the message on; apiClientId keeps whatever value it had.
     */
    override fun onFailure(msg: String) {
        val log = manager.log
        if (log.isEnabled) {
            Log.w(
                if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "fail loading apiClients: $msg"
            )
        }
        observer?.onError(msg)
    }

    @Throws(IOException::class)
    override fun onLoaded(name: String, data: ByteArray, updated: Boolean) {
        // A parse result of null becomes an IOException thrown out of onLoaded. The id is looked
        // up as map["device"][clientId], where clientId is the flavor ("briefing" or "fdl") chosen
        // in fetchApiClients.
        val map = fromJsonBytes(data, object : TypeToken<Map<String, Any>>() {}.getType()) as Map<String, Any>?
            ?: throw IOException("Bad data in apiClients.json")
        val containsDevice = map.containsKey("device")
        var deviceClientId: String? = null
        if (containsDevice) {
            val deviceMap = getMap(map, "device") ?: emptyMap()
            if (deviceMap.containsKey(clientId)) {
                deviceClientId = getString(deviceMap, clientId, null)
            }
        }
        // Written even when no id was found, so a load without the entry clears an earlier id.
        // onSuccess fires only when an id was found; otherwise the observer hears neither success
        // nor error.
        manager.apiClientId = deviceClientId
        if (manager.apiClientId != null) {
            observer?.onSuccess(map)
        }
    }
}

/**
 * Writes the selected locale's strings to the per-locale cache on its own thread, so
 * DynamicStringsLoader can install the strings without waiting for the disk write.
 */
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
            // The name comes from a RemoteFile's onLoaded, so the entry is expected in
            // remoteFiles; if it were absent, !! would throw and the outer catch would log it.
            val remoteFile = manager.remoteFiles[fileName]!!
            // The cache file is the downloaded file's local path with currentLocaleName() appended
            // directly, with no separator, so each locale gets its own file beside the download.
            val path = remoteFile.localFile.absolutePath + localeName
            val file = File(path)
            val typeToken = object : TypeToken<Map<String, *>>() {}
            var strings: Map<String, Any?>?
            if (!forceFullReload && file.exists()) {
                val log = manager.log
                if (log.isEnabled) {
                    Log.i(
                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Only loading the relevant language"
                    )
                }
                val stream = FileInputStream(file)
                strings = try {
                    fromJsonStream(stream, typeToken.getType()) as Map<String, Any?>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    logException(e)
                    file.delete()
                    null
                }
            } else {
                strings = null
            }
            if (strings == null) {
                val log = manager.log
                if (log.isEnabled) {
                    Log.i(
                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Have to load all languages this time"
                    )
                }
                val allStrings = fromJsonBytes(data, typeToken.getType()) as Map<String, Any?>?
                if (allStrings != null) {
                    val selected: Map<String, Any?>
                    // Falls back from the full locale name to its language and then to English.
                    // Example: for a locale name like "fr_CA" that is missing while "fr" is
                    // present, the French map is used; with neither of them nor "en", an empty map
                    // is used and the available keys are logged.
                    if (allStrings.containsKey(localeName)) {
                        selected = getMap(allStrings, localeName) ?: emptyMap()
                    } else if (allStrings.containsKey(language)) {
                        selected = getMap(allStrings, language) ?: emptyMap()
                    } else if (allStrings.containsKey("en")) {
                        selected = getMap(allStrings, "en") ?: emptyMap()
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
                    // The chosen map, even the empty one, is cached for this locale, so the next
                    // load without a forced reload reads only that file.
                    LocalizedStringsWriter(selected, file).start()
                } else {
                    // If the full data does not parse to a map, strings stay null and the setter
                    // below clears any earlier strings.
                    strings = null
                }
            }
            // Null here makes getDynamicString return keys unchanged.
            manager.setDynamicStrings(strings as Map<String, Any>?)
            val log = manager.log
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Loading strings took " + (System.currentTimeMillis() - startTime) + " ms"
                )
            }
        } catch (e: Exception) {
            // Any failure is logged and reported, and dynamicStrings keeps whatever it held
            // before, since the setter above was not reached.
            val log = manager.log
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

/**
 * Type token for List<String>, used to parse trendingSearches.json.
 */
class StringListTypeToken internal constructor() : TypeToken<List<String>>()


/**
 * The single app-wide service object, which owns networking, the current user and database access,
 * remote files, fonts and threading helpers. Construct it once, then call initialize(); instance
 * returns the most recently constructed one. Many lazy properties read appContext or resources, so
 * they are set up on first use rather than at construction.
 */
class FlipboardManager(
    val appContext: Context,
    private val handler: Handler,
    private val uiThread: Thread,
    httpClient: Interceptor
) {
    /**
     * Read from uid-prefs in initialize(), or derived from a SHA-1 of the device id there; Sstream
     * can replace it through setUdidFromSstream.
     */
    var udid: String? = null
        private set
    /**
     * A random UUID saved in uid-prefs alongside uid and udid; resetUser clears it so that
     * saveUidPrefs makes a new one.
     */
    var tuuid: String? = null
        private set
    /**
     * Set by setApiTokens, and cleared to null whenever switchUser installs a different user
     * object.
     */
    var accessToken: String? = null
        private set
    var refreshToken: String? = null
        private set
    /**
     * Set by ApiClientsObserver; while it is null, requestApiToken fetches apiClients.json first.
     */
    var apiClientId: String? = null
    /**
     * Backing field for user; only switchUser and the user getter assign it, and both are
     * synchronized on the manager.
     */
    private var userRef: User? = null
    /**
     * Volatile because DynamicStringsLoader writes it from a background thread while other threads
     * read it.
     */
    @Volatile
    private var dynamicStrings: Map<String, Any>? = null
    /**
     * elapsedRealtime at the last foreground, used to compute the exit event's time_spent.
     */
    private var foregroundTime = 0L
    private var lastMagazineFetchTime = 0L
    var adsEnabled = false
    /**
     * Set once Play Services or the advertising id is unavailable; from then on onAppForeground
     * skips its enter event for the rest of the process.
     */
    private var adsTrackingDisabled = false
    private var pageTemplateCount = 0
    var fetchPending = false
    private var cachedInstalledVersion: String? = null
    private var currentTouch: TouchInfo? = null
    var currentActivity: Activity? = null
        private set
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    /**
     * Each non-null value is also copied to pendingNavFrom, which onAppForeground does not clear,
     * so the exit event still knows how the app was entered after navFrom itself was consumed.
     */
    var navFrom: String? = null
        set(value) {
            field = value
            if (value != null) {
                pendingNavFrom = value
            }
        }
    private var pendingNavFrom: String? = null
    var urlForUsage: String? = null
    /** Set while a relogin dialog is up, so a second one is not stacked on it. */
    var isReloggingIn = false
    var isSlowWholeDocumentDrawEnabled = false
        private set

    /**
     * Records where this instance was made, so a second construction can attach it to its
     * non-fatal report.
     */
    private val bornTrace: RuntimeException = RuntimeException("Here is where I was born")

    /**
     * A second manager is reported but not refused: current is still replaced by the newest one.
     */
    init {
        val existing = current
        if (existing != null) {
            val exception = IllegalStateException("Can't make more than one FlipboardManager. The right place to construct one is the Application object")
            exception.addSuppressed(existing.bornTrace)
            CrashReporter.logNonFatal(exception)
        }
        current = this
    }

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }

    /**
     * Built once from the hard-coded version name and code plus the first element of the default
     * user agent pair, e.g. "4.2.81/5143," followed by that agent.
     */
    val userAgent: String by lazy { "$versionName/$versionCode,${IntentUtil.getDefaultUserAgent(appContext).first}" }

    /**
     * Built by NetworkManagerFactory on first access; httpClient is the extra interceptor it adds.
     */
    val networkManager: NetworkManager by lazy(NetworkManagerFactory(httpClient, this))

    val flapClient: FlipboardApiClient by lazy { FlipboardApiClient() }

    /** Plays the audio items of feeds. */
    val recentHelper: AudioPlaybackHelper by lazy { AudioPlaybackHelper(appContext) }

    val appearance: Appearance by lazy { Appearance() }

    /**
     * Evaluated at construction from build properties; a matching fold device is never treated as
     * a tablet (see isTablet).
     */
    val isSamsungFold: Boolean = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung") &&
        Build.MODEL.lowercase(Locale.getDefault()).contains("sm-f900")

    /**
     * Starts from isTabletScreen, which honours the app-mode override, forces true when the device
     * reports the Google TV feature, and then forces false on the Samsung fold. It is computed
     * only once, so a later change to the override does not alter this value in the running
     * process.
     */
    val isTablet: Boolean by lazy {
        var tablet = isTabletScreen()
        try {
            if (appContext.packageManager.hasSystemFeature("com.google.android.tv")) {
                tablet = true
            }
        } catch (e: Exception) {
        }
        !isSamsungFold && tablet
    }

    val screenDiagonal: Float by lazy { computeScreenDiagonal(resources.displayMetrics) }

    /**
     * Converts the pixel size to units of 1/160 inch using the real xdpi and ydpi, then swaps so
     * that width is the shorter side. Example: 1080x2340 px at 420 dpi on both axes gives about
     * 411x891, and the same device in landscape yields the same pair after the swap.
     */
    val sectionPageTemplates: List<SectionPageTemplate> by lazy {
        val displayMetrics = resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val densityScale = 160f
        var width = (widthPixels / displayMetrics.xdpi * densityScale).toInt()
        val heightPixels = displayMetrics.heightPixels
        var height = (heightPixels / displayMetrics.ydpi * densityScale).toInt()
        if (widthPixels > heightPixels) {
            val swap = width
            width = height
            height = swap
        }
        SectionTemplates.forScreen(width, height)
    }

    /**
     * A package name containing "boxer" skips the restart on logout and makes isFullVersion false.
     */
    val isBoxer: Boolean by lazy { appContext.packageName.contains("boxer") }

    /** True when this install is one of the internal (employee and test) builds. */
    val isInternalBuild: Boolean by lazy { appContext.packageName.contains("internal") }

    /**
     * Set from the debug settings; the experiment managers then put this device in no experiment
     * group.
     */
    val isExcludedFromExperiments: Boolean
        get() = SharedPrefs.main().getBoolean("pref_key_exclude_from_experiments", false)

    /** The experiments and remote switches this install runs with. */
    val experiments: Experiments
        get() = Experiments

    private var lastClickTime = 0L

    /**
     * Guards against double taps: true for a click that comes within [CLICK_BLOCK_MILLIS] of the
     * last one let through, which is then to be ignored.
     */
    fun isClickBlocked(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A blocked click does not move lastClickTime, so the window runs from the last allowed
        // click: with taps at 1000, 1300 and 1600 ms, the 1300 tap is blocked and the 1600 tap
        // passes, since 600 is not under 500.
        if (now - lastClickTime < CLICK_BLOCK_MILLIS) {
            return true
        }
        lastClickTime = now
        return false
    }

    /** The signed-in user's accounts and the people they blocked. */
    val accountService: AccountService by lazy { AccountService(this) }

    /** Read state and the app mode sent with usage, kept in step with the server. */
    val syncManager: FlapApi
        get() = flap

    val jiraApiClient: JiraApiClient by lazy { JiraApiClient(networkManager.client) }

    val commentaryFetcher: CommentaryFetcher by lazy { CommentaryFetcher(this) }

    /** True when the app runs in its home market (US English), where every feature is offered. */
    fun isDomestic(): Boolean = LocaleOverride.getEffectiveLocale() == Locale.US.toString()

    /**
     * Config URLs may be given relative to the API server; those get the server's address in
     * front. Absolute URLs come back unchanged.
     */
    fun expandUrl(url: String?): String {
        val value = url.orEmpty()
        // A null url comes back as an empty string, because it is turned into "" first.
        return if (value.startsWith("/")) ServerConfig.flapUrl + value else value
    }

    private var tracingEnabled = false

    /**
     * Set true at construction; initialize() lowers it for a small screen or a heap under 32 MB,
     * and nothing here raises it again.
     */
    var isCapableDevice = false
        private set

    init {
        if (tracingEnabled) {
            Debug.startMethodTracing("20sec")
        }
        isCapableDevice = true
        ComputationWarmUpTask().execute()
    }

    /**
     * Created eagerly at construction, unlike most members; syncManager returns this same object.
     */
    val flap: FlapApi = FlapApi(appContext)
    val log: Logger = Logger.create("service")
    private val bundleSuffix = "Bundle"
    /**
     * Expands to "%sBundle", which saveInstalledVersion fills in through Format.format.
     */
    private val installedVersionFormat = "%s$bundleSuffix"
    private val briefingClientFlavor = "briefing"
    private val fdlClientFlavor = "fdl"

    val localStore: LocalStore by lazy { LocalStore(appContext) }

    // True when an internal build of the app is installed on the device
    val hasInternalAppInstalled: Boolean by lazy {
        var found = false
        try {
            val intent = Intent("android.intent.action.MAIN", null)
            intent.addCategory("android.intent.category.LAUNCHER")
            // Lists launcher activities and looks for any package whose name contains
            // "flipboard.internal"; any exception counts as not found.
            val apps = appContext.packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
                .map { it.activityInfo.applicationInfo }
            found = apps.filter { it.packageName.contains("flipboard.internal") }.isNotEmpty()
        } catch (e: Exception) {
        }
        found
    }

    /**
     * Each font falls back to a platform typeface when getFont returns null, so these properties
     * are never null.
     */
    val normal: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.normal) ?: Typeface.DEFAULT }
    val medium: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.medium) ?: Typeface.DEFAULT }
    val mediumCondensed: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.mediumCondensed) ?: Typeface.DEFAULT }
    val light: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.light) ?: Typeface.DEFAULT }
    val bold: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.bold) ?: Typeface.DEFAULT_BOLD }
    val normalSerif: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.normalSerif) ?: Typeface.SERIF }
    val boldSerif: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.boldSerif) ?: Typeface.DEFAULT_BOLD }
    val black: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.black) ?: Typeface.DEFAULT_BOLD }
    val normalBold: Typeface by lazy { androidx.core.content.res.ResourcesCompat.getFont(appContext, FontIds.normalBold) ?: Typeface.DEFAULT_BOLD }

    /**
     * Daemon timer (see SharedTimer) that tolerates nine failed schedule calls before rethrowing.
     */
    val timer: Timer = SharedTimer()

    val app: Context by lazy { appContext }

    /**
     * Every RemoteFile, keyed by name. Lookups and inserts happen inside
     * synchronized(remoteFiles), and the loops over it work on a toMap copy.
     */
    val remoteFiles: MutableMap<String, RemoteFile> = LinkedHashMap()

    /**
     * Schema version 10; the string passed in is the magazines table definition that onCreate and
     * onUpgrade splice after CREATE TABLE.
     */
    private val sqLiteOpenHelper: SQLiteOpenHelper by lazy {
        UsersDatabaseHelper("magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)", 10, app)
    }

    /**
     * Replaced as a whole by loadTrendingSearches; it stays empty until that file loads, and
     * becomes empty if the file parses to null.
     */
    var trendingSearches: List<String> = emptyList()

    val crashInfo: CrashInfo = CrashInfo()

    var firstRunSections: MutableSet<FirstRunSection> = HashSet()
        private set

    val commentaryCache: CommentaryCache by lazy { CommentaryCache() }

    /**
     * Created under filesDir on first use, if it does not exist yet.
     */
    val sharedDirectory: File by lazy {
        val file = File(app.applicationContext.filesDir, "shared")
        if (!file.exists()) {
            file.mkdirs()
        }
        file
    }

    val localeChanges: EventChannel<Any> = EventChannel()

    private val messageBar: MessageBar by lazy { MessageBar(app) }

    /**
     * True while a mark-read request is in flight; markItemRead takes it with compareAndSet, and
     * MarkReadCallback releases it on both success and error.
     */
    var markReadInProgress: AtomicBoolean = AtomicBoolean(false)
        private set

    /**
     * Items marked read locally but not yet confirmed, keyed by item id. It is a concurrent map,
     * so entries can be added while a flush copies it and while the callback removes entries.
     */
    var pendingReadItems: MutableMap<String, FeedItem> = ConcurrentHashMap()
        private set

    private fun onAppBackground(usageName: String) {
        // Pausing waits a config-set number of seconds, with a separate value on wifi;
        // pauseNetworkIfBackground then checks again, so returning to the foreground in time keeps
        // the network running.
        val delay = if (networkManager.isOnWifi) AppConfig.settings().pauseNetworkAfterBackgroundedDelayWifi
        else AppConfig.settings().pauseNetworkAfterBackgroundedDelay
        Observable.timer(delay, TimeUnit.SECONDS).subscribe { pauseNetworkIfBackground() }
        AppLifecycleHooks.onBackground()
        if (log.isEnabled()) {
            Log.d(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "appBackground")
        }
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
        // Accepted only from 0 up to under 12 hours (43,200,000 ms). For example, 90 s in the
        // foreground gives 90000, while a negative value or one of 12 h or more is left off and
        // reported as a non-fatal.
        val timeSpent = SystemClock.elapsedRealtime() - foregroundTime
        if (timeSpent < 43200000L && timeSpent >= 0L) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        } else {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.appTag(), "time_spent on exit event is too high/low to be accurate")
            }
            CrashReporter.logNonFatal(IllegalStateException("Invalid time spent on app exit"))
        }
        // nav_from is the screen's usage name; method is the last non-null navFrom, cleared here
        // so it is sent only once.
        event.set(UsageEvent.CommonEventData.nav_from, usageName)
        event.set(UsageEvent.CommonEventData.method, pendingNavFrom)
        pendingNavFrom = null
        event.submit()
        UsageManager.instance.networkBecameAvailable()
    }

    private fun fetchApiClients(observer: FlapApi.ResultCallback<Map<String, Any>>?) {
        // The flavor decides which entry of the device map in apiClients.json becomes apiClientId.
        val flavor = if (SstreamHelper.isBriefingBuild()) briefingClientFlavor else fdlClientFlavor
        watchRemoteFile("apiClients.json", ApiClientsObserver(flavor, this, observer)).fetch()
    }

    private fun saveUidPrefs() {
        val preferences = uidPrefs
        // A new tuuid is made when none exists, or when the user is anonymous (uid "0") while the
        // saved uid is something else, which is the case right after moving from a signed-in user
        // to the anonymous one.
        if (tuuid == null || (user.uid == "0" && preferences.getString("uid", null) != "0")) {
            tuuid = UUID.randomUUID().toString()
            if (Logger.main.isEnabled()) {
                Log.d(Logger.appTag(), "generating a new TUUID: $tuuid")
            }
        }
        val savedUid = preferences.getString("uid", null)
        val savedUdid = preferences.getString("udid", null)
        val savedTuuid = preferences.getString("tuuid", null)
        // Prefs are written, and the account synced with Sstream, only when uid, udid or tuuid
        // differs from what is saved; a matching set skips both steps.
        if (savedUid == null || savedUid != user.uid || savedUdid == null || savedUdid != udid ||
            savedTuuid == null || savedTuuid != tuuid
        ) {
            preferences.edit().putString("uid", user.uid).putString("udid", udid).putString("tuuid", tuuid).apply()
            SstreamHelper.syncAccount(user, tuuid, null, false)
            preferences.edit().putBoolean("sync_sstream_account", true).apply()
        }
        if (log.isEnabled()) {
            Log.d(
                if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name,
                "saved uid=" + preferences.getString("uid", null) + " udid=" + preferences.getString("udid", null) +
                    " tuuid=" + preferences.getString("tuuid", null)
            )
        }
    }

    private fun loadDynamicStrings() {
        watchRemoteFile("dynamicStrings.json", object : RemoteFile.Observer {
            override fun onFailure(msg: String) {
                val logger = log
                if (logger.isEnabled()) {
                    Log.w(
                        if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name,
                        "fail loading dynamicStrings: $msg"
                    )
                }
            }

            override fun onLoaded(name: String, data: ByteArray, isCached: Boolean) {
                // The RemoteFile's flag is handed on as forceFullReload, so when it is true the
                // per-locale cache is bypassed; the parsing runs on an IO thread.
                runInBackground(DynamicStringsLoader(this@FlipboardManager, name, isCached, data))
            }
        })
    }

    private fun onAppForeground(usageName: String) {
        networkManager.resume()
        // The whole enter event is skipped once adsTrackingDisabled is set. The advertising id
        // lookup blocks, which is why this work runs in the background.
        if (!adsTrackingDisabled) {
            runInBackground(Runnable {
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
                event.set(UsageEvent.CommonEventData.target_id, usageName)
                try {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    // A null info object, or Play Services missing or repairable, turns ad
                    // tracking off for the process; an IOException is only printed, and the event
                    // is still sent without the id.
                    if (advertisingIdInfo == null) {
                        adsTrackingDisabled = true
                    } else {
                        event.set("ads_tracking_id", advertisingIdInfo.id)
                        event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    adsTrackingDisabled = true
                } catch (e: GooglePlayServicesRepairableException) {
                    adsTrackingDisabled = true
                }
                // navFrom and urlForUsage are consumed by this event, so each is sent only once.
                if (navFrom != null) {
                    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    navFrom = null
                }
                event.set(UsageEvent.CommonEventData.url, urlForUsage)
                urlForUsage = null
                event.submit()
            })
        }
        // Set right away on the calling thread, before the background event runs; onAppBackground
        // measures time_spent from it.
        foregroundTime = SystemClock.elapsedRealtime()
        AppStartTracker.onForeground()
        user.onAppForeground()
        refreshMagazinesIfNeeded()
        FavoritesManager.refreshFavorites()
    }

    private fun loadTrendingSearches() {
        watchRemoteFile("trendingSearches.json", object : RemoteFile.Observer {
            override fun onFailure(msg: String) {
                val logger = log
                if (logger.isEnabled()) {
                    Log.w(
                        if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name,
                        "fail loading trendingSearches: $msg"
                    )
                }
            }

            override fun onLoaded(name: String, data: ByteArray, isCached: Boolean) {
                val list: List<String>? = JsonConverter.fromJson(data, StringListTypeToken().type)
                // A file that parses to null leaves an empty list rather than null.
                trendingSearches = list ?: emptyList()
            }
        })
    }

    /**
     * Skipped while networking is paused; otherwise every known file checks for an update.
     * initialize() calls this on a five-minute interval and whenever the network comes back
     * online.
     */
    private fun checkRemoteFiles() {
        if (networkManager.isPaused) {
            return
        }
        synchronized(remoteFiles) {
            for ((_, file) in remoteFiles.toMap()) {
                file.checkForUpdate()
            }
        }
    }

    private fun saveInstalledVersion(preferences: SharedPreferences) {
        if (!preferences.contains("installed_version") && "store" != "internal" && "store" != "store" &&
            "store" != "play-beta"
        ) {
            val version = Format.format(installedVersionFormat, "store")
            preferences.edit().putString("installed_version", version).apply()
            clearInstalledVersion()
        }
    }

    private fun requestCommentary(items: List<FeedItem>?, forSection: Boolean, sectionId: String?, observer: FlapApi.CommentaryCallback?) {
        // Null or empty input sends nothing, and the observer is never called.
        if (items != null && !items.isEmpty()) {
            val itemsById = HashMap<String, FeedItem>()
            val ids = ArrayList<String>()
            for (item in items) {
                // Items that cannot fetch commentary are skipped together with their cross-posts;
                // an item without an activity id still contributes its cross-posts.
                if (item.canFetchCommentary) {
                    val itemActivityId = item.itemActivityId
                    if (itemActivityId != null) {
                        itemsById[itemActivityId] = item
                        ids.add(itemActivityId)
                    }
                    // With no cross-posts, work on this item ends here.
                    val crossPosts = item.crossPosts ?: continue
                    for (crossPost in crossPosts) {
                        if (crossPost.canFetchCommentary) {
                            val crossPostId = crossPost.itemActivityId ?: continue
                            itemsById[crossPostId] = crossPost
                            ids.add(crossPostId)
                        }
                    }
                }
            }
            // The id list is also handed to the merge observer, so its retries resend the same
            // ids.
            val commentaryObserver = CommentaryMergeObserver(itemsById, this, observer, ids)
            if (forSection) {
                flap.fetchCommentaryFiltered(user, ids, sectionId, commentaryObserver)
            } else {
                flap.fetchCommentary(user, ids, commentaryObserver)
            }
        }
    }

    /**
     * Diagonal in inches from the physical dpi. For 1080x2340 px at 420 dpi, the sides are about
     * 2.57 and 5.57 inches, giving about 6.14.
     */
    private fun computeScreenDiagonal(metrics: DisplayMetrics): Float {
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((width * width + height * height).toDouble()).toFloat()
    }

    /**
     * Builds a one-line summary for diagnostics. The size bucket comes from the low four bits of
     * screenLayout, which form the size mask, and an unknown bucket or density prints as its raw
     * number; e.g. bucket 2 at 420 dpi gives "size=normal,…,density=420,…".
     */
    private fun computeDisplayInfo(metrics: DisplayMetrics): String {
        val diagonal = computeScreenDiagonal(metrics)
        val screenSize = resources.configuration.screenLayout and 0xf
        val size = when (screenSize) {
            1 -> "small"
            2 -> "normal"
            3 -> "large"
            4 -> "xlarge"
            else -> (resources.configuration.screenLayout and 0xf).toString()
        }
        val densityDpi = metrics.densityDpi
        val density = when (densityDpi) {
            120 -> "low"
            160 -> "medium"
            213 -> "tv"
            240 -> "high"
            320 -> "xhigh"
            else -> densityDpi.toString()
        }
        return "size=" + size + "," + diagonal + "," + metrics.widthPixels + "x" + metrics.heightPixels + ",density=" +
            density + "," + metrics.xdpi + "x" + metrics.ydpi + ",densityDpi=" + metrics.densityDpi + ",density=" +
            metrics.density + ",scaledDensity=" + metrics.scaledDensity
    }

    /**
     * lastMagazineFetchTime starts at 0, so the first foreground refreshes unless the device
     * booted less than one interval ago. The interval is config seconds times 1000, e.g. 600 gives
     * 600000 ms.
     */
    private fun refreshMagazinesIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        val interval = AppConfig.settings().magazineFetchInterval * 1000
        if (now - lastMagazineFetchTime > interval) {
            user.refreshMagazines()
            lastMagazineFetchTime = now
        }
    }

    /**
     * The two checks are independent: a new name resets the launch count and may re-register the
     * push token, and a new name or build resets update_alert_count. Version 4.2.81 build 5143 is
     * stored as "4.2.81.5143".
     */
    private fun updateLaunchedVersion() {
        val version = versionName
        if (version != SharedPrefs.main().getString("lastLaunchedVersion", null)) {
            onNewVersion(version)
        }
        val minorVersion = "$versionName.$versionCode"
        if (minorVersion != SharedPrefs.main().getString("lastLaunchedMinorVersion", null)) {
            onNewMinorVersion(minorVersion)
        }
    }

    private fun onNewMinorVersion(minorVersion: String) {
        sharedPreferences.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", minorVersion).apply()
    }

    private fun onNewVersion(version: String) {
        sharedPreferences.edit().putString("lastLaunchedVersion", version).putInt("currentVersionLaunchCount", 1).apply()
        if (AppConfig.settings().reregisterFcmTokenOnNewAppVersion) {
            PushManager.registerToken(false)
        }
    }

    private val uidPrefs: SharedPreferences
        get() = app.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)

    private val database: SQLiteDatabase
        /**
         * Synchronized so callers do not open the helper concurrently; when the writable database
         * cannot be opened, the readable one is returned instead.
         */
        @Synchronized get() = try {
            sqLiteOpenHelper.writableDatabase
        } catch (e: Exception) {
            sqLiteOpenHelper.readableDatabase
        }

    /**
     * Returns the first line of a small system file, or "unknown" when it cannot be opened or
     * read; an empty file also yields "unknown", since its null line fails the non-null String. If
     * closing fails, the line read is still returned.
     */
    private fun readSystemFile(path: String): String {
        var result = "unknown"
        val reader: FileReader
        val bufferedReader: BufferedReader
        val line: String
        try {
            reader = FileReader(path)
            bufferedReader = BufferedReader(reader)
            line = bufferedReader.readLine()
        } catch (e: Exception) {
            return result
        }
        try {
            bufferedReader.close()
            reader.close()
            return line
        } catch (e: Exception) {
            result = line
        }
        return result
    }

    private fun registerReceiver(action: String, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction(action)
        app.registerReceiver(receiver, filter)
    }

    private fun resetRemoteFiles() {
        // Iterates a copy under the lock, as checkRemoteFiles does; onLocaleChanged calls this.
        synchronized(remoteFiles) {
            for ((_, file) in remoteFiles.toMap()) {
                file.reset()
            }
        }
    }

    /**
     * Synchronized and checked again when it fires: the timer started in onAppBackground may fire
     * after the app came back, in which case nothing is paused.
     */
    @Synchronized
    private fun pauseNetworkIfBackground() {
        if (!AppStateHelper.isForeground()) {
            if (log.isEnabled()) {
                Log.d(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "last")
            }
            networkManager.pause()
        }
    }

    fun onActivityStarted(activity: Activity) {
        AppStateHelper.activityStarted(activity)
    }

    fun onActivityStopped(activity: Activity) {
        // Clears currentActivity only when the stopped activity is the last one resumed, so a late
        // stop from a previous screen does not wipe out the new one.
        if (activity === currentActivity) {
            currentActivity = null
        }
        AppStateHelper.activityStopped(activity)
    }

    /** The user's connected services that items can be shared to, offered beside the apps in the share sheet. */
    val shareTargets: List<ConfigService>
        get() = getConnectedServices().filter { it.canShare }

    /**
     * Keeps the registry's services for which the current user has an account, in the registry's
     * iteration order.
     */
    fun getConnectedServices(): List<ConfigService> {
        val services = ArrayList<ConfigService>()
        for (service in ConfigServiceRegistry.services.values) {
            val connected = if (user.getAccount(service.id) == null) null else service
            if (connected != null) {
                services.add(connected)
            }
        }
        return services
    }

    fun <C> parseAsset(context: Context, assetFileName: String, objectClass: Class<C>): C? {
        // Only IOException is caught and turned into null; errors of other types propagate.
        return try {
            val stream: InputStream = context.assets.open(assetFileName)
            JsonConverter.fromJson(stream, objectClass)
        } catch (e: IOException) {
            if (log.isEnabled()) {
                Log.w(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "parsing asset failed", e)
            }
            null
        }
    }

    /**
     * The tokens are kept on the manager even without a flipboard account. With one, they are also
     * written to its user service, saved, and synced with Sstream using the global manager's
     * tuuid.
     */
    fun setApiTokens(user: User, accessToken: String?, refreshToken: String?) {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        val account = user.getAccount("flipboard")
        if (account != null) {
            account.userService().accessToken = accessToken
            account.userService().refreshToken = refreshToken
            account.save()
            SstreamHelper.syncAccount(user, AppGlobals.getManager().tuuid, "flipboard", false)
        }
    }

    fun finishServiceLogin(
        service: String,
        userInfo: UserInfo,
        usageFrom: String,
        observer: ResultObserver<FlipboardManager, Section, Any>
    ): Section? {
        // Adds an account built from the userInfo entry for this service, even when no entry
        // matched. The observer is called only when an entry matched, with a null section for
        // "thanks" or for a service that cannot be read. The return value is always null, so the
        // section reaches the caller only through the observer.
        if (log.isEnabled()) {
            Log.d(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "LOGIN USER INFO: $userInfo")
        }
        val userService = userInfo.myServices?.firstOrNull { it.service != null && it.service == service }
        user.addAccount(Account(user, userService))
        if (userService != null) {
            var section: Section? = null
            if (service != "thanks") {
                val configService = getConfigService(userService.service)
                if (configService != null && configService.canRead) {
                    val newSection = Section(userService)
                    FeedUpdater.refreshSectionDefault(newSection, true, false)
                    section = user.addSection(newSection, usageFrom)
                }
            }
            observer.onResult(this, section, null)
        }
        return null
    }

    fun getDynamicString(key: String?): String? {
        if (key == null) {
            return null
        }
        // A null key gives null. Before strings load, or after a locale change clears them, the
        // key itself is returned; otherwise Util.getString looks it up with null as the default.
        val strings = dynamicStrings ?: return key
        return Util.getString(strings, key, null)
    }

    /**
     * Tablet hardware, or the tablet UI setting turned on in general settings.
     */
    fun useTabletLayout(): Boolean = isTablet || GeneralSettingsFragment.isTabletUiEnabled()

    /** Tablets, or any device whose "Always allow rotation" setting is on. */
    val isTabletOrOverride: Boolean
        get() = isTablet || GeneralSettingsFragment.isAlwaysAllowRotation

    /** Tablets page through a section sideways, with a page scrubber; phones flip vertically. */
    fun isHorizontalSectionLayout(): Boolean = isTablet

    fun onUserLoggedIn(userInfo: UserInfo, observer: ResultObserver<FlipboardManager, LoginResult, Any>) {
        // Installs a user built from the login info, then refreshes magazines and favorites. The
        // caller hears SUCCEEDED once the user reports SYNC_SUCCEEDED or SYNC_FAILED, so a failed
        // sync is reported as success as well.
        val newUser = User(userInfo.userid)
        newUser.setMyServices(userInfo.myServices)
        switchUser(newUser)
        user.refreshMagazines()
        FavoritesManager.refreshFavorites()
        user.addObserver(object : ResultObserver<User, User.Message, Any> {
            override fun onResult(sender: User?, message: User.Message?, data: Any?) {
                if (message == User.Message.SYNC_FAILED || message == User.Message.SYNC_SUCCEEDED) {
                    observer.onResult(this@FlipboardManager, LoginResult.SUCCEEDED, null)
                }
            }
        })
    }

    fun clearInstalledVersion() {
        cachedInstalledVersion = null
    }

    fun logoutWithoutRestart(activity: Activity?) {
        // Same steps as logout, except that first launch is marked before the user is reset, no
        // activity is started, and LogoutEvent(false) is posted. The server session is invalidated
        // only for a signed-in user when the config asks for it, and that call is fire-and-forget.
        if (ActiveConfig.get().invalidateSessionWhenUserLogsOut && user.uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(EmptyObserver())
        }
        markFirstLaunch()
        val manager = AppGlobals.getManager()
        SstreamHelper.syncAccount(manager.user, manager.tuuid, "flipboard", true)
        activity?.finish()
        sendQuitBroadcast()
        resetUser()
        AppEvents.getInstance().post(LogoutEvent(false))
    }

    fun markFirstLaunchDone() {
        sharedPreferences.edit().putBoolean("do_first_launch", false).apply()
        FirstLaunchState.notifyChanged()
    }

    fun logout(activity: Activity?) {
        // Sstream is told about the outgoing user before resetUser replaces it with the anonymous
        // one. Unless this is the boxer build, the launch activity is then started from the given
        // activity, or from the app context when none is given.
        val context: Context? = activity
        if (ActiveConfig.get().invalidateSessionWhenUserLogsOut && user.uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(EmptyObserver())
        }
        val manager = AppGlobals.getManager()
        SstreamHelper.syncAccount(manager.user, manager.tuuid, "flipboard", true)
        activity?.finish()
        sendQuitBroadcast()
        resetUser()
        markFirstLaunch()
        if (!isBoxer) {
            val intent = LaunchIntents.create(if (activity == null) app else context!!)
            app.startActivity(intent)
        }
        AppEvents.getInstance().post(LogoutEvent(true))
    }

    fun setCurrentTouch(currentTouch: TouchInfo) {
        this.currentTouch = currentTouch
    }

    fun getDrawable(resId: Int): Drawable? = androidx.core.content.res.ResourcesCompat.getDrawable(resources, resId, null)

    fun markItemsRead(section: Section, items: List<FeedItem>) {
        // Marks each unread item, then flushes once by passing a null item; when all items were
        // already read, nothing is sent.
        val unread = items.filter { !it.isRead }
        var marked = false
        for (item in unread) {
            markItemRead(section, item)
            marked = true
        }
        if (marked) {
            markItemRead(section, null)
        }
    }

    fun setDynamicStrings(map: Map<String, Any>?) {
        dynamicStrings = map
    }

    fun markFirstLaunch() {
        sharedPreferences.edit().putBoolean("do_first_launch", true).apply()
        FirstLaunchState.notifyChanged()
    }

    val backgroundRefetchDuration: Long
        get() {
            // Config seconds converted to milliseconds; zero or negative gives one hour (3,600,000
            // ms). Example: 900 gives 900000.
            val duration = AppConfig.settings().refetchSectionsAndConfigJSONBackgroundDuration.toLong()
            return if (duration <= 0L) 3600000L else duration * 1000
        }

    // A null item flushes the pending read items to the server
    fun markItemRead(section: Section?, item: FeedItem?) {
        if (item != null) {
            // Only readable items not yet read are queued; an item without an id is flagged as
            // read locally but never sent.
            if (item.canRead && !item.isRead) {
                item.isRead = true
                val id = item.id
                if (id != null) {
                    pendingReadItems.put(id, item)
                }
            }
            return
        }
        // A flush needs a section, queued items, an available network, and networking not in
        // on-demand or disabled mode; if any is missing, the queue waits for a later flush.
        if (section == null) {
            return
        }
        if (pendingReadItems.isEmpty()) {
            return
        }
        if (!networkManager.isNetworkAvailable()) {
            return
        }
        if (networkManager.isOnDemandOrDisabled()) {
            return
        }
        // Only one request runs at a time: a second caller finds the flag taken and returns, and
        // MarkReadCallback flushes again if items arrived in the meantime.
        if (!markReadInProgress.compareAndSet(false, true)) {
            if (log.isEnabled()) {
                Log.i(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "letting somebody else mark as read!")
            }
            return
        }
        // A snapshot is sent, so items queued during the request stay pending and only the sent
        // ones are removed on success.
        val items = ArrayList(pendingReadItems.values)
        AppGlobals.getManager().flap.markItemsRead(user, section.sectionId(), section.service, items, MarkReadCallback(items, this, section))
    }

    fun requestApiToken(user: User, observer: FlapApi.ResultCallback<Map<String, Any>>?) {
        // Two steps: without a client id, it first loads apiClients.json and calls itself again on
        // success. With an id, it asks the server for tokens and stores them through setApiTokens
        // before telling the observer; missing keys give null tokens.
        if (apiClientId == null) {
            Logger.log(Logger.Level.DEBUG, "apiClientId is empty. Request api client id")
            fetchApiClients(object : FlapApi.ResultCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    Logger.log(Logger.Level.DEBUG, "Got api client id")
                    requestApiToken(user, observer)
                }

                override fun onError(message: String) {
                    observer?.onError(message)
                }
            })
        } else {
            Logger.log(Logger.Level.DEBUG, "Request API token from flap")
            flap.getApiToken(user, apiClientId, object : FlapApi.ResultCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    val newAccessToken = Util.getString(result, "access_token", null)
                    val newRefreshToken = Util.getString(result, "refresh_token", null)
                    setApiTokens(user, newAccessToken, newRefreshToken)
                    observer?.onSuccess(result)
                }

                override fun onError(message: String) {
                    val logger = log
                    if (logger.isEnabled()) {
                        Log.e(
                            if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name,
                            "failure when requesting api token $message"
                        )
                    }
                    observer?.onError(message)
                }
            })
        }
    }

    fun postProfileUpdated() {
        User.eventBus.post(ProfileUpdated(user))
    }

    fun fetchCommentary(feedItems: List<FeedItem>, observer: FlapApi.CommentaryCallback?) {
        // The plain form, not filtered by section.
        requestCommentary(feedItems, false, null, observer)
    }

    val resources: Resources
        get() = appContext.resources

    fun onUserReset() {
        // Logs, reports a non-fatal, then logs out on the main thread with no activity, which
        // starts the launch screen from the app context unless this is the boxer build.
        if (log.isEnabled()) {
            Log.w(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "User reset by flap")
        }
        CrashReporter.logNonFatal(IllegalStateException("User reset by flap"))
        runOnMain(Runnable { logout(null) })
    }

    fun setTuuidFromSstream(from: String, tuuid: String) {
        // Accepted only when the source is "Sstream", in any letter case; other sources are
        // ignored.
        if (from.equals("Sstream", ignoreCase = true)) {
            this.tuuid = tuuid
        }
    }

    val homeActivityClass: Class<out FlipboardActivity>
        get() = if (isTablet) TabletTocActivity::class.java else HomeCarouselActivity::class.java

    /**
     * Collects sections that are not already fetching and not local, and that either have no next
     * page key or need metadata they lack. They are refreshed as one batch, even when that batch
     * is empty.
     */
    fun fetchSectionsIfNeeded(potentialSections: List<Section>) {
        val toFetch = ArrayList<Section>()
        for (section in potentialSections) {
            if (!section.isFetching()) {
                val missingPageKey = section.nextPageKey() == null
                val missingMetadata = section.needsMetadata() && section.metadata() == null
                if (!section.isLocal() && (missingPageKey || missingMetadata)) {
                    toFetch.add(section)
                }
            }
        }
        FeedUpdater.refreshSections(toFetch, true, false, 0)
    }

    val homeType: HomeType
        get() = if (isTablet) HomeType.TOC else HomeType.HOME_CAROUSEL

    fun initialize() {
        // Subscribed first, so foreground and background transitions are tracked from the start.
        // The usage name is "chrome_custom_tab" when the event has no activity, or the activity
        // has no usage name.
        AppStateHelper.events().subscribe { event ->
            val activity = event.activity() as FlipboardActivity?
            var usageName = "chrome_custom_tab"
            if (activity != null) {
                val name = activity.usageName()
                if (name != null) {
                    usageName = name
                }
            }
            // Each transition also leaves a crash breadcrumb: "bg", or "fg", which becomes "fg_"
            // followed by navFrom when one is pending.
            if (event is AppStateHelper.Event.Background) {
                crashInfo.breadcrumbs.add("bg")
                onAppBackground(usageName)
                com.mattprecious.telescope.TelescopeLayout.cleanUp(appContext)
            } else if (event is AppStateHelper.Event.Foreground) {
                val from = navFrom
                var breadcrumb = "fg"
                if (from != null) {
                    breadcrumb = "fg_$from"
                }
                crashInfo.breadcrumbs.add(breadcrumb)
                onAppForeground(usageName)
                SessionTracker.refresh(false)
            }
        }
        Logger.initialize()
        saveInstalledVersion(SharedPrefs.main())
        if (tracingEnabled) {
            postOnMainDelayed(10000L, Runnable {
                Debug.stopMethodTracing()
                Toast.makeText(appContext, "Trace done!", Toast.LENGTH_LONG).show()
            })
        }
        if ("store" == "play-beta") {
            SharedPrefs.main().edit().putBoolean("was_ever_external_beta", true).apply()
        }
        // Marks the device as not capable for the small screen bucket (1), or for a heap limit
        // under 32 MB (33,554,432 bytes).
        val screenSize = resources.configuration.screenLayout and 0xf
        var enableSlowDraw = false
        if (screenSize == 1) {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.appTag(), "screen size too small")
            }
            isCapableDevice = false
        }
        if (Runtime.getRuntime().maxMemory() < 33554432L) {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.appTag(), "heap size too small: " + Runtime.getRuntime().maxMemory() / 1048576 + " MB")
            }
            isCapableDevice = false
        }
        // Written only on the very first run; later launches keep the original time.
        if (SharedPrefs.main().getLong("firstLaunchTime", 0L) == 0L) {
            SharedPrefs.main().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
        }
        // The pixel size is captured once here; this code does not update it on rotation.
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        updateLaunchedVersion()
        // Slow whole-document drawing is enabled for everyone unless it is gated by account, in
        // which case only when some account is web-authenticated; config can still switch it off.
        // WebView needs this call before any WebView is created, so it sits in startup.
        if (WebViewConfig.isAccountGated()) {
            if (user.accounts.values.any { it.isWebAuthenticated() }) {
                enableSlowDraw = true
            }
        } else {
            enableSlowDraw = true
        }
        if (enableSlowDraw && !WebViewConfig.isSlowDrawDisabled()) {
            try {
                WebView.enableSlowWholeDocumentDraw()
                isSlowWholeDocumentDrawEnabled = true
            } catch (e: Exception) {
                val defaultLog = Logger.main
                if (defaultLog.isEnabled()) {
                    Log.d(
                        if (defaultLog === Logger.main) Logger.appTag() else Logger.appTag() + ": " + defaultLog.name,
                        "WebView.enableSlowWholeDocumentDraw() failed",
                        e
                    )
                }
            }
        }
        com.flipboard.goldengate.Bridge.setJsonSerializer(GoldenGateJsonSerializer())
        FlipHelper.callback = ManagerFlipCallback
        // Every network state change is logged; only NetworkOnline lets the user react and remote
        // files be checked again.
        networkManager.stateObservable.subscribeOnIo()
            .doOnNext { event ->
                val logger = log
                if (logger.isEnabled()) {
                    Log.i(if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name, "network $event")
                }
            }
            .filter { event -> event is NetworkOnline }
            .subscribe {
                user.onNetworkAvailable()
                checkRemoteFiles()
            }
        val crashlytics = FirebaseCrashlytics.getInstance()
        val preferences = uidPrefs
        // udid comes from prefs, and tuuid from prefs or a fresh random UUID; neither is saved
        // here, because saveUidPrefs writes them during switchUser.
        udid = preferences.getString("udid", null)
        tuuid = preferences.getString("tuuid", UUID.randomUUID().toString())
        val storedUdid = udid
        // A stored udid equal to this one fixed value is replaced by a hash of the device id and
        // saved at once, with a Crashlytics log entry.
        if (storedUdid != null && storedUdid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
            udid = Util.sha1(AndroidUtil.getDeviceId(app.applicationContext))
            preferences.edit().putString("udid", udid).apply()
            if (Logger.main.isEnabled()) {
                Log.w(Logger.appTag(), "invalid udid detected, resetting to $udid")
            }
            crashlytics.log("Invalid udid")
        }
        // A missing udid is computed the same way but is not saved here.
        if (udid == null) {
            udid = Util.sha1(AndroidUtil.getDeviceId(app.applicationContext))
        }
        val currentUdid = udid
        if (currentUdid != null) {
            crashlytics.setCustomKey("udid", currentUdid)
        }
        // The WebView version goes into crash reports; the long version code exists from API 28,
        // and older versions use the int field.
        val webViewPackage = WebViewCompat.getCurrentWebViewPackage(appContext)
        if (webViewPackage != null) {
            crashlytics.setCustomKey("webview_version_name", webViewPackage.versionName.orEmpty())
            if (Build.VERSION.SDK_INT >= 28) {
                crashlytics.setCustomKey("webview_version_code", webViewPackage.longVersionCode)
            } else {
                @Suppress("DEPRECATION")
                crashlytics.setCustomKey("webview_version_code", webViewPackage.versionCode)
            }
        }
        Experiments.init(sharedPreferences)
        AndroidUtil.displayMetrics = app.resources.displayMetrics
        loadDynamicStrings()
        // Remote files are checked again one minute after start and then every five minutes.
        Observable.interval(1L, 5L, TimeUnit.MINUTES).subscribe { checkRemoteFiles() }
        // One pass on an IO thread: touch the registry so it loads, start the trending searches
        // and API client id loads, and delete a "cookies" file under filesDir, ignoring any
        // failure.
        Observable.empty<Any>().subscribeOnIo().doOnComplete {
            // Touching the registry makes it load its services
            ConfigServiceRegistry
            loadTrendingSearches()
            fetchApiClients(null)
            try {
                File(appContext.filesDir, "cookies").delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.subscribe()
        registerReceiver("android.intent.action.LOCALE_CHANGED", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val logger = log
                if (logger.isEnabled()) {
                    Log.i(
                        if (logger === Logger.main) Logger.appTag() else Logger.appTag() + ": " + logger.name,
                        "Received locale changed notification in FlipboardManager"
                    )
                }
                // Clears strings and remote files for the new locale (see onLocaleChanged).
                onLocaleChanged()
            }
        })
        val screenFilter = IntentFilter("android.intent.action.SCREEN_ON")
        screenFilter.addAction("android.intent.action.SCREEN_OFF")
        screenFilter.addAction("android.intent.action.USER_PRESENT")
        if (pageTemplateCount == 0) {
            pageTemplateCount = ColorSets.values.size
        }
        // On each settings file update, a signed-in user's push notification map gains any new
        // keys (see updatePushNotificationSettings).
        AppConfig.settingsFile().updates().doOnNext {
            if (user.isLoggedIn) {
                updatePushNotificationSettings(user)
            }
            currentActivity
        }.subscribe()
        PushManager.init(user)
        StartupTasks.run()
    }

    fun setUdidFromSstream(from: String, udid: String) {
        if (from.equals("Sstream", ignoreCase = true)) {
            this.udid = udid
        }
    }

    /**
     * Case-insensitive match on the template name; the first match wins, and an unknown name gives
     * null.
     */
    fun getSectionPageTemplate(name: String): SectionPageTemplate? =
        SectionTemplates.getTemplates().firstOrNull { it.name.equals(name, ignoreCase = true) }

    @Synchronized
    fun switchUser(user: User) {
        val previous = userRef
        // The same object again only tells PushManager, without touching tokens or data; the
        // shared tail below still runs.
        if (previous === user) {
            if (log.isEnabled()) {
                Log.i(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "User uid changed: $user")
            }
            PushManager.onUserChanged(user, null)
        } else {
            if (log.isEnabled()) {
                Log.i(
                    if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name,
                    "Switching user from $userRef to $user"
                )
            }
            val oldUser = userRef
            // With no previous user the switch counts as the same uid, so nothing is deleted and
            // PushManager gets no old user.
            val sameUid = oldUser == null || oldUser.uid == user.uid
            setApiTokens(user, null, null)
            if (!sameUid && oldUser != null) {
                // An idle old user's local data goes at once; during a sync, its database rows are
                // deleted half a second later instead.
                if (!oldUser.isSyncInProgress()) {
                    oldUser.deleteLocalData()
                } else {
                    runInBackgroundDelayed(500L, Runnable { deleteUserData(oldUser) })
                }
                FavoritesManager.clearFavorites()
            }
            userRef = user
            PushManager.onUserChanged(user, if (!sameUid) oldUser else null)
            // The first signed-in user also triggers a one-time Sstream sync, remembered by the
            // sync_sstream_account flag.
            if (!sharedPreferences.getBoolean("sync_sstream_account", false) && user.uid != "0") {
                sharedPreferences.edit().putBoolean("sync_sstream_account", true).apply()
                SstreamHelper.syncAccount(user, tuuid, "flipboard", false)
            }
        }
        // Tail for every call: crash reporting and Button get the uid, the ids are saved, the
        // session is refreshed, state is reloaded and UserState is cleared.
        FirebaseCrashlytics.getInstance().setCustomKey("uid", user.uid)
        Button.user().setIdentifier(user.uid)
        saveUidPrefs()
        SessionTracker.refresh(true)
        user.refreshState()
        UserState.instance.clear()
    }

    /**
     * True until markFirstLaunchDone writes false; logout sets it back to true through
     * markFirstLaunch.
     */
    fun isFirstLaunch(): Boolean = sharedPreferences.getBoolean("do_first_launch", true)

    /** Screens opened before the first launch has finished send the user to the first-launch flow. */
    fun shouldRedirectLaunch(): Boolean = isFirstLaunch()

    /**
     * Configuration orientation 1 is portrait.
     */
    fun isPortraitPhone(): Boolean = !isTablet && resources.configuration.orientation == 1

    fun getInstalledVersion(): String? {
        // Cached after the first read. A missing pref on a system app becomes "unknownBundle", so
        // isFreshInstall is false there; clearInstalledVersion drops the cache.
        if (cachedInstalledVersion == null) {
            cachedInstalledVersion = sharedPreferences.getString("installed_version", null)
        }
        if (cachedInstalledVersion == null && AndroidUtil.isSystemApp(appContext)) {
            cachedInstalledVersion = "unknownBundle"
        }
        return cachedInstalledVersion
    }

    /** The app's own full build, as opposed to the partner (briefing) build, which leaves out related items. */
    val isFullVersion: Boolean
        get() = !isBoxer

    /** Whether a two-finger pinch closes an item's detail screen; on unless the user turned it off. */
    fun isPinchToCloseEnabled(): Boolean = prefs.getBoolean("pref_key_pinch_to_close", true)

    fun isMeteringRoadblockEverywhere(serviceName: String?): Boolean {
        // A null or empty name, or a service unknown to the registry, gives false.
        if (serviceName == null || TextUtils.isEmpty(serviceName)) {
            return false
        }
        val service = ConfigServiceRegistry.services[serviceName]
        return service != null && service.meteringShowRoadblockViewsEverywhere
    }

    fun fetchCommentaryResults(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        commentaryCache.fetch(ids, onFetchSuccess)
    }

    fun getDisplayInfo(): String = computeDisplayInfo(resources.displayMetrics)

    fun isTouchActive(): Boolean {
        // With no touch recorded yet, all three touch checks give false.
        val touch = currentTouch
        return touch != null && touch.isActive()
    }

    fun isTouchDown(): Boolean {
        val touch = currentTouch
        return touch != null && touch.isDown()
    }

    fun isTouchCanceled(): Boolean {
        val touch = currentTouch
        return touch != null && touch.canceled
    }

    val sections: List<Section>
        get() = user.sections

    fun fetchConfig(): ConfigSetting {
        // Forces a fresh config.json even when networking was paused and waits up to 20 s, then
        // pauses again only if it had been paused and the app is still in the background. An
        // interrupted wait is logged, and the settings current at that moment are returned.
        val wasPaused = networkManager.isPaused
        networkManager.resume()
        val configFile = getRemoteFile("config.json")
        configFile.forceUpdate()
        try {
            configFile.waitForLoad(20000L)
        } catch (e: InterruptedException) {
            val mainLog = Logger.main
            if (mainLog.isEnabled()) {
                Log.w(if (mainLog === Logger.main) Logger.appTag() else Logger.appTag() + ": " + mainLog.name, "config fetch interrupted", e)
            }
        }
        if (wasPaused && !AppStateHelper.isForeground()) {
            networkManager.pause()
        }
        return AppConfig.settings()
    }

    val sharedPreferences: SharedPreferences
        get() = SharedPrefs.main()

    fun onLocaleChanged() {
        // Clearing the strings makes getDynamicString return keys until the reset remote files
        // load again; listeners of localeChanges receive one event.
        dynamicStrings = null
        resetRemoteFiles()
        localeChanges.post(Any())
        user.refreshState()
    }

    /**
     * The loop sets anyEnabled when any stored value is true, and leaves it false when nothing is
     * stored or every stored value is false. A key missing from the user's
     * map gets its configured default only when anyEnabled is false, and false otherwise. Keys the
     * user already has are never overwritten. With stored {a=true} and new key b (default true), b
     * becomes false. With stored {} and the same b, it becomes true.
     */
    fun updatePushNotificationSettings(user: User?) {
        if (user == null) {
            return
        }
        val settingKeys = AppConfig.settings().pushNotificationSettings
        var defaults: Map<String, Boolean>? = AppConfig.settings().pushNotificationSettingsDefaults
        if (defaults == null) {
            defaults = ArrayMap()
        }
        val entries = ArrayList<Pair<String, Boolean>>(settingKeys?.size ?: 0)
        if (settingKeys != null) {
            for (key in settingKeys) {
                // Keys with no configured default count as on.
                entries.add(Pair(key, Util.getBoolean(defaults, key, true)))
            }
        }
        var settings: MutableMap<String, Boolean>? = user.getNotificationSettings()
        if (settings == null) {
            settings = ArrayMap()
        }
        var anyEnabled = false
        for (value in settings.values) {
            anyEnabled = anyEnabled or value
            if (anyEnabled) {
                break
            }
        }
        var changed = false
        for ((key, defaultValue) in entries) {
            if (!settings.containsKey(key)) {
                settings[key] = !anyEnabled && defaultValue
                changed = true
            }
        }
        // Nothing is saved when no key was added.
        if (changed) {
            user.setNotificationSettings(settings)
        }
    }

    fun getDeviceStats(): String {
        // One line of storage, memory and CPU-frequency figures. Memory is runtime total minus
        // free over the heap limit, disk is used over total for /data, and each frequency reads
        // "unknown" when its file cannot be read.
        val fs = StatFs("/data")
        val blockSize = fs.blockSizeLong
        val totalBytes = fs.blockCountLong * blockSize
        val usedBytes = totalBytes - fs.freeBlocksLong * blockSize
        val runtime = Runtime.getRuntime()
        return "cpus=" + runtime.availableProcessors() + ",mem=" +
            Util.formatBytes(runtime.totalMemory() - runtime.freeMemory()) + "/" + Util.formatBytes(runtime.maxMemory()) +
            ",disk=" + Util.formatBytes(usedBytes) + "/" + Util.formatBytes(totalBytes) + ",cpufreq(min,max,cur)=" +
            readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") + "," +
            readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") + "," +
            readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
    }

    fun updateUserProfile(fullName: String?, avatarUrl: String?, bio: String?, username: String?): Observable<UserInfo> {
        // An empty or null username is sent as null, with the last argument true. For each
        // returned UserInfo, the user's services and magazines are replaced and ProfileUpdated is
        // posted, which happens only once the caller subscribes.
        val usernameOrNull = if (TextUtils.isEmpty(username)) null else username
        return flapClient.client.updateUserProfile(fullName, avatarUrl, bio, usernameOrNull, usernameOrNull == null)
            .subscribeOnIo()
            .doOnNext { userInfo ->
                user.setMyServices(userInfo.myServices)
                user.setMagazines(userInfo.magazines)
                User.eventBus.post(ProfileUpdated(user))
            }
    }

    /**
     * e.g. "14/34": release name, then SDK level.
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT

    fun parseVersion(verStr: String): Long {
        // Everything from the first character that is neither a digit nor a dot is cut, e.g.
        // "4.2.81-beta" becomes "4.2.81".
        val numericPart = Regex("[^0-9.].*$").replace(verStr, "")
        val tokenizer = StringTokenizer(numericPart, ".")
        var result = 0L
        var power = 3
        // Up to four parts, each weighted by a power of 1000: "4.2.81" gives 4·10^9 + 2·10^6 +
        // 81·10^3 = 4,002,081,000. A fifth part is ignored, and a string starting with a letter
        // gives 0.
        while (tokenizer.hasMoreTokens() && power >= 0) {
            result += Integer.parseInt(tokenizer.nextToken()).toLong() * Math.pow(1000.0, power.toDouble()).toLong()
            power--
        }
        return result
    }

    /**
     * Runs on an IO thread; the returned Disposable can cancel the work before it starts.
     */
    fun runInBackground(function: () -> Unit): Disposable =
        Observable.just(function).subscribeOnIo().subscribe { it() }

    fun refreshSectionsForService(service: String) {
        // The LinkedHashSet drops sections found both among the user's sections and in favorites,
        // keeping first-seen order.
        val toRefresh = LinkedHashSet<Section>()
        toRefresh.addAll(sections.filter { it.serviceName() == service })
        toRefresh.addAll(FavoritesManager.findSectionsByService(service))
        FeedUpdater.refreshSections(toRefresh, false, false)
    }

    /**
     * "apad" or "aphone", following isTablet.
     */
    val platform: String
        get() = if (isTablet) "apad" else "aphone"

    fun runInBackground(runnable: Runnable): Disposable =
        Observable.just(runnable).subscribeOnIo().subscribe { it.run() }

    fun runDatabaseTransaction(table: String, handler: DatabaseHandler) {
        runDatabaseTransaction(table, false, handler)
    }

    fun runDatabaseTransaction(table: String, allowMainThread: Boolean, handler: DatabaseHandler) {
        // Main-thread use without permission is only logged; the work still runs.
        if (!allowMainThread && isMainThread()) {
            val message = "Database table $table is being accessed on the main thread when it shouldn't be"
            if (log.isEnabled()) {
                Log.e(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, message)
            }
        }
        try {
            val db = database
            // The handler gets the database and the table before handle(). The transaction commits
            // only if handle returns normally, and onComplete runs either way; a SQLiteException
            // is logged rather than thrown, while other exceptions propagate after the transaction
            // ends.
            handler.database = db
            handler.tableName = table
            db.beginTransaction()
            try {
                handler.handle()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                handler.onComplete()
            }
        } catch (e: SQLiteException) {
            Logger.main.logThrowable(e)
        }
    }

    val assets: AssetManager
        get() = appContext.assets

    fun getTypefaceByName(fontName: String): Typeface {
        // Unknown names, including "normal", fall through to the regular face.
        when (fontName) {
            "normalBold" -> return normalBold
            "medium" -> return medium
            "boldSerif" -> return boldSerif
            "normalSerif" -> return normalSerif
            "bold" -> return bold
            "black" -> return black
            "mediumCondensed" -> return mediumCondensed
            "light" -> return light
        }
        return normal
    }

    fun getRemoteFile(remote: String): RemoteFile {
        // Returns the existing file, or creates and registers one under the lock, so each name
        // maps to one RemoteFile; unlike watchRemoteFile, this starts no update check.
        val file = synchronized(remoteFiles) {
            remoteFiles[remote] ?: RemoteFile(remote).also { remoteFiles[remote] = it }
        }
        return file
    }

    fun getTypefaceByWeight(fontWeight: String, fontType: String): Typeface {
        // Example: ("medium", "condensed") gives mediumCondensed, ("bold", "serif") gives
        // boldSerif, "black" gives black for any type, and an unknown weight with "serif" gives
        // normalSerif.
        when (fontWeight) {
            "medium" -> return if (fontType == "condensed") mediumCondensed else medium
            "bold" -> return if (fontType == "serif") boldSerif else bold
            "black" -> return black
            "light" -> return light
        }
        return if (fontType == "serif") normalSerif else normal
    }

    /**
     * Subscribes on IO and waits the delay; the function runs when the empty stream completes.
     */
    fun runInBackgroundDelayed(delayMillis: Long, function: () -> Unit): Disposable =
        Observable.empty<Any>().subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnComplete { function() }.subscribe()

    fun watchRemoteFile(remote: String, observer: RemoteFile.Observer?): RemoteFile {
        // Same lookup as getRemoteFile. The observer is added before checkForUpdate, so it is
        // registered before this check runs.
        val file = synchronized(remoteFiles) {
            remoteFiles[remote] ?: RemoteFile(remote).also { remoteFiles[remote] = it }
        }
        if (observer != null) {
            file.addObserver(observer)
        }
        file.checkForUpdate()
        return file
    }

    fun runInBackgroundDelayed(delayMillis: Long, runnable: Runnable): Disposable =
        Observable.empty<Any>().subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnComplete { runnable.run() }.subscribe()

    /** The remote file [remote], loaded now and re-checked with the others. */
    fun getRemoteRequest(remote: String): RemoteRequest = watchRemoteFile(remote, null)

    /** Muting, and asking to see fewer items like one, is offered to signed-in users. */
    val isMuteEnabled: Boolean
        get() = currentUser.isLoggedIn

    fun getFlapUrl(url: String?): String? = if (url == null) null else flap.buildUrl(url, user)

    /**
     * A null id falls back to "flipboard" after a warning. An id missing from the registry gets a
     * new ConfigService holding only that id, which is not added to the registry, so each such
     * call makes a fresh one.
     */
    fun getConfigService(id: String?): ConfigService {
        if (id == null) {
            if (log.isEnabled()) {
                Log.w(if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "null service provided for getConfigService")
            }
        }
        val serviceId = id ?: "flipboard"
        var service = ConfigServiceRegistry.services[serviceId]
        if (service == null) {
            service = ConfigService()
            service.id = serviceId
        }
        return service
    }

    val user: User
        /**
         * Created lazily from the uid saved in uid-prefs, or as the anonymous "0" when none is
         * saved; the uid and udid line is printed to stdout. Synchronized like switchUser, so both
         * see the same userRef.
         */
        @Synchronized get() {
            var current = userRef
            if (current == null) {
                val uid = uidPrefs.getString("uid", null)
                val message = "Uid is " + uid + ", udid is " + uidPrefs.getString("udid", null)
                println(message)
                current = User(uid ?: "0")
                userRef = current
            }
            return current
        }

    /**
     * This overload takes the runnable first and the delay second; the other postOnMainDelayed
     * overloads take the delay first.
     */
    fun postOnMainDelayed(runnable: Runnable, delayMillis: Long): Boolean = handler.postDelayed(runnable, delayMillis)

    @get:JvmName("currentUserValue")
    val currentUser: User
        get() = user

    fun getCurrentUser(): User = user

    // The names other parts of the app use for members of this class.

    val prefs: SharedPreferences
        get() = sharedPreferences

    val context: Context
        get() = appContext

    val analytics: FirebaseAnalytics
        get() = firebaseAnalytics

    val sharedDir: File
        get() = sharedDirectory

    val normalTypeface: Typeface
        get() = normal

    val mediumTypeface: Typeface
        get() = medium

    val lightTypeface: Typeface
        get() = light

    val boldTypeface: Typeface
        get() = bold

    val boldSerifTypeface: Typeface
        get() = boldSerif

    val blackTypeface: Typeface
        get() = black

    fun runOnUiThread(function: () -> Unit) = runOnMain(function)

    fun runOnUi(function: () -> Unit) = runOnMain(function)

    fun runOnUi(runnable: Runnable) = runOnMain { runnable.run() }

    fun runOnUIThread(function: () -> Unit) = runOnMain(function)

    fun postDelayedFunction(delayMillis: Long, function: () -> Unit): Boolean = postOnMainDelayed(delayMillis, function)

    fun logoutAndRestart(activity: Activity?) = logout(activity)

    fun subscribeInBackground(function: () -> Unit): Disposable = runInBackground(function)

    /** The build number, shown after the version name. */
    val minorVersion: Int
        get() = versionCode

    /**
     * Sections of a service other than flipboard load only with an account for that service.
     */
    fun requiresServiceLogin(service: String?): Boolean = service != null && service != "flipboard" && hasConfigService(service)

    fun setCurrentUser(user: User) {
        switchUser(user)
    }

    /**
     * Looked up by exact domain among the registry's content domains; a null domain is logged and
     * gives null.
     */
    fun getConfigServiceFromDomain(domain: String?): ConfigService? {
        if (domain == null) {
            if (log.isEnabled()) {
                Log.w(
                    if (log === Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name,
                    "null service provided for getConfigServiceFromDomain"
                )
            }
            return null
        }
        return ConfigServiceRegistry.contentDomains[domain]
    }

    fun postOnMain(function: () -> Unit): Boolean = handler.post { function() }

    fun postOnMain(runnable: Runnable): Boolean = handler.post(runnable)

    val deviceModel: String
        get() = Build.MANUFACTURER + "," + Build.MODEL

    /**
     * Broadcasts "flipboard.app.QUIT" through the app context; logout and logoutWithoutRestart
     * send it before the user is reset.
     */
    fun sendQuitBroadcast() {
        val intent = Intent()
        intent.action = "flipboard.app.QUIT"
        app.sendBroadcast(intent)
    }

    fun isFreshInstall(): Boolean = getInstalledVersion() == null

    fun isPhone(): Boolean = !isTablet

    fun removeFromMain(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    /**
     * No account for the service means no change. Otherwise the account and service leave the
     * user, the server and Sstream are told, and that service's sections, favorites included, are
     * refreshed.
     */
    fun logoutService(service: String) {
        val account = user.getAccount(service)
        if (account != null) {
            user.removeAccounts(listOf(account))
            user.removeService(service)
            flap.removeService(user, service, null)
            val manager = AppGlobals.getManager()
            SstreamHelper.syncAccount(manager.user, manager.tuuid, service, true)
            refreshSectionsForService(service)
        }
    }

    fun hasConfigService(id: String?): Boolean = id != null && ConfigServiceRegistry.services.containsKey(id)

    fun deleteUserData(user: User) {
        // The anonymous user has no rows to remove. Otherwise each of the four tables is cleared
        // of the user's rows in its own transaction, so a SQLiteException in one is logged while
        // the others still run.
        if (user.uid == "0") {
            return
        }
        val tables = arrayOf("sections", "accounts", "userstate", "magazines")
        for (table in tables) {
            runDatabaseTransaction(table, DeleteUserRowsRequest(user, this, table))
        }
    }

    fun resetUser() {
        // tuuid is cleared before switchUser, so saveUidPrefs makes a fresh one, and the anonymous
        // user is emptied of sections and accounts before it becomes current. User prefs are then
        // wiped and the content-guide choices go back to system defaults.
        Button.clearAllData()
        tuuid = null
        val anonymousUser = User("0")
        anonymousUser.resetSections()
        anonymousUser.removeAccounts(ArrayList(anonymousUser.accounts.values))
        anonymousUser.accounts.clear()
        FavoritesManager.clearFavorites()
        switchUser(anonymousUser)
        ContentGuideManager.contentGuideLocale = "use_system_default"
        ContentGuideManager.contentGuideLanguage = "use_system_default"
        val editor = SharedPrefs.userPrefs().edit()
        editor.clear()
        editor.apply()
        UserState.instance.clear()
    }

    fun isTabletScreen(): Boolean {
        // A "pref_app_mode_override" of "Phone" or "Tablet" beats the resource flag; any other
        // value, or none, uses the resource.
        val mode = SharedPrefs.main().getString("pref_app_mode_override", null)
        return if (mode == "Phone") false else if (mode == "Tablet") true else resources.getBoolean(BoolIds.isTablet)
    }

    fun runOnMain(function: () -> Unit) {
        // On the UI thread the function runs inline, before this call returns; from other threads
        // it is posted and this returns at once.
        if (isMainThread()) {
            function()
        } else {
            postOnMain(function)
        }
    }

    val launchCount: Int
        get() = SharedPrefs.main().getInt("launchCount", 1)

    fun isTopicAvailableForLocale(): Boolean {
        // With no topic lists configured every locale qualifies; otherwise a single match on full
        // locale, language or country is enough. Example: with topicLanguageCodes ["de"], a
        // German-language locale qualifies even if the locale list lacks it.
        val topicLocales = AppConfig.settings().topicLocales
        val topicLanguageCodes = AppConfig.settings().topicLanguageCodes
        val topicCountryCodes = AppConfig.settings().topicCountryCodes
        return topicLocales == null && topicLanguageCodes == null && topicCountryCodes == null ||
            (topicLocales != null && topicLocales.contains(Locale.getDefault().toString())) ||
            (topicLanguageCodes != null && topicLanguageCodes.contains(Locale.getDefault().language)) ||
            (topicCountryCodes != null && topicCountryCodes.contains(Locale.getDefault().country))
    }

    fun runOnMain(runnable: Runnable) {
        if (isMainThread()) {
            runnable.run()
        } else {
            postOnMain(runnable)
        }
    }

    /**
     * Compares against the thread given at construction.
     */
    fun isMainThread(): Boolean = Thread.currentThread() === uiThread

    fun postOnMainDelayed(delayMillis: Long, function: () -> Unit): Boolean =
        handler.postDelayed({ function() }, delayMillis)

    fun onActivityResumed(activity: Activity) {
        // Tracks the last resumed screen; onActivityStopped clears it when that screen stops.
        currentActivity = activity
    }

    fun isPinValid(pin: String): Boolean {
        // With no pins configured, any pin is valid. Otherwise the salted hash of the pin must
        // equal one entry's pin, and the lazy delegate means the hash is computed only when a list
        // exists.
        val pins = AppConfig.settings().pins
        val pinHash by lazy(SaltedHashFactory(pin))
        var valid = true
        if (pins != null) {
            if (pins.none { pinHash == it.pin }) {
                valid = false
            }
        }
        return valid
    }

    fun postOnMainDelayed(delayMillis: Long, runnable: Runnable): Boolean = handler.postDelayed(runnable, delayMillis)

    fun restoreState(bundle: Bundle?) {}

    /**
     * Fixed values in this code; userAgent, updateLaunchedVersion and versionString all read them.
     */
    val versionCode: Int
        get() = 5143

    val versionName: String
        get() = "4.2.81"

    /** The version with its build number, e.g. "4.2.81 (5143)". */
    val versionString: String
        get() = "$versionName ($versionCode)"

    /** The source branch the build was made from, as stamped in the manifest's "logging_branch" meta-data; empty when unstamped. */
    val loggingBranch: String
        get() = appContext.packageManager.getApplicationInfo(appContext.packageName, android.content.pm.PackageManager.GET_META_DATA)
            .metaData?.getString("logging_branch") ?: ""

    /**
     * Outcomes a login can report; onUserLoggedIn here only ever sends SUCCEEDED.
     */
    enum class LoginResult {
        SUCCEEDED,
        FAILED,
        MAINTENANCE,
        ACCOUNT_DISABLED,
        WRONG_CREDENTIALS,
        OFFLINE
    }

    /**
     * Tablets get TOC and phones HOME_CAROUSEL, matching homeActivityClass.
     */
    enum class HomeType {
        TOC,
        HOME_CAROUSEL
    }

    companion object {
        /**
         * The most recently constructed manager; instance throws while it is null.
         */
        private var current: FlipboardManager? = null

        /** Clicks closer together than this are taken as one (see [isClickBlocked]). */
        private const val CLICK_BLOCK_MILLIS = 500L

        @JvmField
        var debugOverride = false

        /** A debuggable build, or debugging turned on by hand ([debugOverride]). */
        @JvmStatic
        val debugEnabled: Boolean
            get() = debugOverride || (current?.appContext?.applicationInfo?.flags ?: 0) and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

        @JvmField
        val isBarnesNoble: Boolean = Build.MANUFACTURER.startsWith("Barnes")

        @JvmField
        val isAmazonDevice: Boolean = Build.MODEL.startsWith("Kindle") || Build.MANUFACTURER.startsWith("Amazon")

        /**
         * Device families from Build fields; a device is generic when it is neither an Amazon nor
         * a Barnes device.
         */
        @JvmField
        val isGenericDevice: Boolean = !isAmazonDevice && !isBarnesNoble

        /**
         * Needs a manager to exist first (see ChromeOsDeviceCheck).
         */
        val isChromebook: Boolean by lazy(ChromeOsDeviceCheck)

        @JvmStatic
        val instance: FlipboardManager
            get() = current!!

        /** [instance], under the name the Java callers use. */
        @JvmStatic
        fun getInstance2(): FlipboardManager = instance
    }

    /**
     * Ends one mark-read request started by markItemRead.
     */
    class MarkReadCallback(
        private val items: ArrayList<FeedItem>,
        private val manager: FlipboardManager,
        private val section: Section
    ) : FlapApi.ResultCallback<Map<String, Any?>> {

        /**
         * Removes only the items that were sent, then frees the flag and flushes again when more
         * were queued in the meantime. Example: 5 are sent while 2 more arrive, leaving 2, which
         * go out in the next request.
         */
        override fun onSuccess(data: Map<String, Any?>) {
            for (item in items) {
                (manager.pendingReadItems as MutableMap<String, FeedItem>).remove(item.id)
            }
            manager.markReadInProgress.set(false)
            if (!manager.pendingReadItems.isEmpty()) {
                manager.markItemRead(section, null)
            }
        }

        /**
         * The sent items stay queued and the flag is freed, so the next flush sends them again; no
         * retry is started from here.
         */
        override fun onError(message: String) {
            val log = manager.log
            if (log.isEnabled) {
                Log.w(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "failed to mark ${items.size} items as read")
            }
            manager.markReadInProgress.set(false)
        }
    }
}

/** Supplies the flip settings the flipping views ask for. */
internal object ManagerFlipCallback : () -> FlipHelper.FlipSettings {
    override fun invoke(): FlipHelper.FlipSettings = FlipSettingsProvider.createFlipSettings()
}
