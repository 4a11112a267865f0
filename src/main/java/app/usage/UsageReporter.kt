/*
 * Connects the shared usage manager to app state. Overrides supply device, user, version and
 * config values, events are serialized as JSON, and each event is also forwarded to an analytics
 * logger. Construction publishes the instance, starts a daily session-ID timer, and subscribes to
 * network state so that going online calls networkBecameAvailable.
 */
package app.usage

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import okhttp3.OkHttpClient
import flipboard.io.NetworkOnline
import flipboard.io.SealedBase
import flipboard.json.JsonConverter
import flipboard.service.AppConfig
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.ProductType
import flipboard.toolbox.usage.UsageManager
import flipboard.util.Logger
import util.FileUtil
import util.StringFormatter
import util.ViewUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import app.experiments.ExperimentManager
import app.experiments2.NglExperiment

class UsageReporter
    (appContext: Context, httpClient: OkHttpClient) :
    UsageManager(appContext, httpClient, { event -> sendToFirebase(event) }, LogToServerFunction) {

    companion object {
        /**
         * Set in init, so using it, for example in reportCrash, before the constructor runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: UsageReporter

        fun reportCrash(thread: Thread, ex: Throwable) {
            val event = UsageEvent.create(EventAction.crash_report, EventCategory.general)
                .set(CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                .set(CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                .set(CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                .set(CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                .set(CommonEventData.type, ex.javaClass.name)
                .set(CommonEventData.target_id, thread.name)
            instance.addToCache(listOf(event))
        }

        private fun isConnectivityEvent(event: SealedBase) = event is NetworkOnline

        private fun onNetworkAvailable(reporter: UsageReporter, event: SealedBase) {
            reporter.networkBecameAvailable()
        }

        /**
         * Passed to the base class as the per-event callback. The event name joins category and
         * action with an underscore, so category general with action crash_report gives
         * general_crash_report.
         */
        fun sendToFirebase(event: UsageEvent) {
            val bundle = Bundle()
            // Ints, longs, strings, floats and doubles keep their type in the bundle; any other
            // value, booleans included, is stored as its toString() text; a null event_data map
            // yields an empty bundle.
            event.event_data?.forEach { (s, v) ->
                when (v) {
                    is Int -> bundle.putInt(s, v)
                    is Long -> bundle.putLong(s, v)
                    is String -> bundle.putString(s, v)
                    is Float -> bundle.putFloat(s, v)
                    is Double -> bundle.putDouble(s, v)
                    else -> bundle.putString(s, v.toString())
                }
            }
            FlipboardManager.instance.analytics.logEvent("${event.event_category}_${event.event_action}", bundle)
        }
    }

    // Declared before init, so both are already initialized when init calls renewSessionId; moved
    // below init, log would still be null there.
    private val log = Logger.create("usage")
    // Null only until the renewal inside init runs.
    private var sessionId: String? = null

    init {
        instance = this
        val calendar = Calendar.getInstance()
        // first renewal just before midnight, then once a day
        val msToMidnight = 24 * 60 * 60 * 1000 - (
                calendar[Calendar.HOUR_OF_DAY] * 3600 * 1000 +
                        calendar[Calendar.MINUTE] * 60 * 1000 +
                        60 * 1000
                )
        // At 22:30 the delay is 86,400,000 − (79,200,000 + 1,800,000 + 60,000) = 5,340,000 ms, so
        // the first run lands near 23:59, since seconds are ignored; at 23:59 the delay is 0.
        // Renewals run on the Timer's own thread.
        Timer("usage").schedule(object : TimerTask() {
            override fun run() {
                renewSessionId()
            }
        }, msToMidnight.toLong(), (24 * 60 * 60 * 1000).toLong())
        // Renews once now so that getSessionId returns a value right after construction.
        renewSessionId()

        // Only NetworkOnline reaches networkBecameAvailable. Other network events are
        // dropped.
        FlipboardManager.instance.networkManager.stateObservable
            .filter { event: SealedBase -> UsageReporter.isConnectivityEvent(event) }
            .subscribe { event: SealedBase -> UsageReporter.onNetworkAvailable(this, event) }

    }

    // Computed through AppVersionSupplier on the first getVersion call and cached for the object's
    // lifetime; lazy's default mode synchronizes that first computation.
    private val appVersionLazy = lazy(AppVersionSupplier)
    private fun readAppVersion() = appVersionLazy.value

    // Every call, each timer renewal included, raises both launchCount and
    // currentVersionLaunchCount in prefs. The ID's last part is the new count mod 100, so a stored
    // launchCount of 99 gives 00, and day 45 of the year gives the middle part 045.
    fun renewSessionId() {
        if (log.isEnabled) {
            Log.d(if (log == Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name, "Renewing session ID")
        }
        val prefs = FlipboardManager.instance.prefs
        val launchCount = prefs.getInt("launchCount", 0)
        val currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0)
        prefs.edit().putInt("launchCount", 1 + launchCount).putInt("currentVersionLaunchCount", 1 + currentVersionLaunchCount).apply()
        val calendar = Calendar.getInstance()
        sessionId =
            StringFormatter.format("%02d-%03d-%02d", calendar[Calendar.YEAR] % 100, calendar[Calendar.DAY_OF_YEAR], (launchCount + 1) % 100)
    }

    override fun getVersion() = readAppVersion()

    override fun getUdid() = FlipboardManager.instance.udid

    override fun isInDarkTheme(): Boolean = ViewUtils.isDarkTheme(FlipboardManager.instance.context)

    override fun getUserId(): Long = FlipboardManager.instance.user.uid.toLong()

    // Internal builds report to the beta host, all others to the regular host.
    override fun getUsageUrl(): String = AppConfig.getSettings()
        .run { if (FlipboardManager.instance.isInternalBuild) betaUsageV2Host else usageV2Host }

    override fun getProductType(): ProductType =
        if (FlipboardManager.instance.isBoxer) ProductType.briefing_plus else ProductType.android

    override fun getAppMode(): String = FlipboardManager.instance.syncManager.appMode

    override fun getActivatedVersion(): String? = FlipboardManager.instance.getInstalledVersion()

    override fun getNetworkOperatorName(): String? = (FlipboardManager.instance
        .context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        .networkOperatorName

    override fun getNetwork(): String = FlipboardManager.instance.networkManager.getConnectionType()

    override fun getSessionId(): String? = sessionId

    override fun getVariant(): String? = if (NglExperiment.isNglEnabled) "ngl" else null

    // Prefers the locale of the current edition and falls back to contentGuideLocale when no
    // edition is set.
    override fun getContentGuideEdition(): String? =
        ContentGuideManager.currentEdition?.locale ?: ContentGuideManager.contentGuideLocale

    override fun getRunningExperiments(): String = ExperimentManager.getAllExperiments()

    // Logs each sent event's category, action and pretty-printed JSON, and serializes again only
    // when logging is enabled.
    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
        if (log.isEnabled) usageEvents.forEach {
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name,
                    "${it.event_category} / ${it.event_action} :")
            }
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.appTag() else Logger.appTag() + ": " + log.name,
                    FileUtil.getPrettyJSON(serialize(it)))
            }
        }
    }

    // Paired with finishedUpload; an upload that starts but never finishes leaves the shared
    // counter raised.
    override fun startingUpload() {
        FlipboardManager.instance.networkManager.backgroundRequestCounter.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.networkManager.backgroundRequestCounter.decrementAndGet()
    }

    // Returns true or null, never false, so an unset or false preference reports no value.
    override fun getFromBriefing() =
        FlipboardManager.instance.prefs.getBoolean("from_briefing", false).run { if (this) true else null }

    override fun getReferringCampaign(): String? =
        FlipboardManager.instance.prefs.getString("campaign", null)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonConverter.writeJson(usageEvent, outputStream)
    }

    override fun serialize(usageEvent: Any): String = JsonConverter.toJson(usageEvent)

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        // Null entries from the streaming parser are dropped, and use closes the parser once the
        // list is built.
        return JsonConverter.fromJsonStreaming(inputStream, UsageEvent::class.java).use { events -> events.asSequence().filterNotNull().toList() }
    }
}
