// Stand-in for Firebase Analytics, which no registry here serves: the event log. There is no
// analytics service, so events are recorded nowhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {}

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
