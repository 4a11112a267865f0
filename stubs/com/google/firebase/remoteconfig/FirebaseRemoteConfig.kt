// Stand-in for Firebase Remote Config, which no registry here serves: remote flags. There is no
// config service and the app sets no defaults, so every key reads as missing: "", false, 0.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    /** The active values; nothing is ever fetched, so none are set. */
    private val values: Map<String, String> = emptyMap()

    fun getString(key: String): String = values[key] ?: ""

    fun getBoolean(key: String): Boolean = values[key]?.let { it.equals("true", true) || it == "1" } ?: false

    fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    fun getKeysByPrefix(prefix: String): Set<String> = values.keys.filterTo(LinkedHashSet()) { it.startsWith(prefix) }

    /** A fetch with nothing to fetch completes at once. */
    fun fetch(): Task<Void?> = Tasks.forResult(null)

    /** Nothing was fetched, so nothing new is activated. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
