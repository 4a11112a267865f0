package app.feed

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    val crashlytics = FirebaseCrashlytics.getInstance()
    // When extraInfo is null, any value set for this key by an earlier call stays attached.
    extraInfo?.let { crashlytics.setCustomKey("extraInfo", it) }
    crashlytics.recordException(throwable)
}
