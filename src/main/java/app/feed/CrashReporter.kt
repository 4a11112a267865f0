package app.feed

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    val crashlytics = FirebaseCrashlytics.getInstance()
    // When extraInfo is null, any value set for this key by an earlier call stays attached.
    extraInfo?.let { crashlytics.setCustomKey("extraInfo", it) }
    crashlytics.recordException(throwable)
}

/**
 * Entry point for reporting errors that do not stop the app; every form goes to [logNonFatal].
 */
object CrashReporter {
    @JvmStatic
    @JvmOverloads
    fun logNonFatal(throwable: Throwable, extraInfo: String? = null) = app.feed.logNonFatal(throwable, extraInfo)

    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, extraInfo: String? = null) = app.feed.logNonFatal(throwable, extraInfo)

    @JvmStatic
    fun reportException(throwable: Throwable) = app.feed.logNonFatal(throwable)
}
