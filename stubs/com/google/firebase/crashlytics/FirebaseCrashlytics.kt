// Stand-in for Firebase Crashlytics, which no registry here serves: the crash and non-fatal
// report log. There is no crash reporting service, so nothing is recorded.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {}

    fun setCustomKey(key: String, value: String) {}

    fun setCustomKey(key: String, value: Long) {}

    fun setCustomKey(key: String, value: Int) {}

    fun recordException(throwable: Throwable) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
