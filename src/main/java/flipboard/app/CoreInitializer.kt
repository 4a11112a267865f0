package flipboard.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.usage.UsageReporter
import flipboard.io.RequestLogStore
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Builds the app's singletons once per process, before any activity or service uses them: the
 * FlipboardManager (on the main thread's handler), the usage reporter and the loaded CCPA consent.
 */
object CoreInitializer {

    @Volatile
    private var initialized = false

    /** Runs [initialize] the first time; later calls return at once. */
    @JvmStatic
    fun initializeIfNeeded(context: Context) {
        if (!initialized) {
            initialize(context)
        }
    }

    /** Creates the singletons; a second call does nothing. */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext ?: context
        val mainLooper = Looper.getMainLooper()
        // The request log is read through the manager, so its interceptor is looked up per request,
        // once the manager exists.
        val requestLogInterceptor = Interceptor { chain -> RequestLogStore.loggingInterceptor.intercept(chain) }
        val manager = FlipboardManager(appContext, Handler(mainLooper), mainLooper.thread, requestLogInterceptor)
        UsageReporter.instance = UsageReporter(appContext, OkHttpClient())
        initialized = true
        manager.initialize()
        CcpaConsent.initialize(appContext)
    }
}
