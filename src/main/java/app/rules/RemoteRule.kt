/*
 * Keeps a process-wide set of rules parsed from a JSON string sent by the server; each rule has a
 * key, a list of tags split on commas, and a value. `updateRules` replaces the whole set and
 * `rules` hands out a copy; the companion functions that touch the set are synchronized with each
 * other. The public getters go through `CrashShieldHandler`: if the object or class is already
 * flagged as crashing, they return null. Any exception thrown inside is passed to the handler and
 * also yields null.
 */
package app.rules

import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

/**
 * The constructor is private, so rules are created only by `parseRules` from server JSON.
 */
class RemoteRule private constructor(
        private val ruleKey: String, private val ruleTags: List<String>, private val ruleValue: String) {

    /**
     * Null only when crash shielding applies; otherwise it is the top-level JSON key the rule came
     * from.
     */
    val key: String?
        get() {
            if (CrashShieldHandler.isObjectCrashing(this)) {
                return null
            }

            try {
                return ruleKey
            } catch (exception: Throwable) {
                CrashShieldHandler.handleThrowable(exception, this)
                return null
            }

        }

    // Returns a copy so callers cannot change the stored tags
    val tags: List<String>?
        get() {
            if (CrashShieldHandler.isObjectCrashing(this)) {
                return null
            }

            try {
                return ArrayList(ruleTags)
            } catch (exception: Throwable) {
                CrashShieldHandler.handleThrowable(exception, this)
                return null
            }

        }

    val value: String?
        get() {
            if (CrashShieldHandler.isObjectCrashing(this)) {
                return null
            }

            try {
                return ruleValue
            } catch (exception: Throwable) {
                CrashShieldHandler.handleThrowable(exception, this)
                return null
            }

        }

    companion object {
        /**
         * `RemoteRule` does not override equality, so the set compares by identity and keeps rules
         * with the same content as separate entries.
         */
        private val registry = CopyOnWriteArraySet<RemoteRule>()

        /**
         * Each top-level entry must be an object whose "k" is non-empty. For example,
         * `{"r1":{"k":"a,b","v":"x"}}` gives a rule with key "r1", tags ["a","b"] and value "x".
         * Entries that are not objects, or whose "k" is missing or empty, are skipped. A missing
         * "v" becomes an empty value. Split keeps empty and untrimmed pieces, so "a,,b" gives
         * three tags.
         */
        private fun parseRules(obj: JSONObject) {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next() as String
                val obj = obj.optJSONObject(key) ?: continue
                val k = obj.optString("k")
                val v = obj.optString("v")
                if (k.isEmpty()) continue
                val tags = k.split(',')
                registry.add(RemoteRule(key, tags, v))
            }
        }

        /**
         * The set can contain null when a rule's `key` getter is shielded.
         */
        @Synchronized
        fun getKeys(): Set<String?> {
            val keys = HashSet<String?>()
            for (rule in registry) {
                keys.add(rule.key)
            }
            return keys
        }

        @Synchronized
        fun copyRules(): Set<RemoteRule> {
            return HashSet<RemoteRule>(registry)
        }

        @Synchronized
        fun replaceRules(rulesFromServer: String) {
            try {
                registry.clear()
                val obj = JSONObject(rulesFromServer)
                parseRules(obj)
            } catch (ignored: JSONException) {
            }

        }

        /**
         * Returns a new set on each read, so callers cannot change the set; it returns null when
         * shielding applies.
         */
        @JvmStatic
        val rules: Set<RemoteRule>?
            get() {
                if (CrashShieldHandler.isObjectCrashing(RemoteRule::class.java)) {
                    return null
                }

                try {
                    return copyRules()
                } catch (exception: Throwable) {
                    CrashShieldHandler.handleThrowable(exception, RemoteRule::class.java)
                    return null
                }

            }

        /**
         * Replaces all rules with those parsed from the string; failures are handed to
         * `CrashShieldHandler` rather than thrown to the caller.
         */
        @JvmStatic
        fun updateRules(rulesFromServer: String) {
            if (CrashShieldHandler.isObjectCrashing(RemoteRule::class.java)) {
                return
            }

            try {
                replaceRules(rulesFromServer)
            } catch (exception: Throwable) {
                CrashShieldHandler.handleThrowable(exception, RemoteRule::class.java)
            }

        }
    }
}
