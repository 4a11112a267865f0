package app.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Readers for the loosely typed maps that come from parsed JSON; a missing map or key gives the
 * default.
 */
fun Map<String, *>?.getMap(key: String): Map<String, Any>? = util.FileUtil.getMap(this, key)

fun Map<String, *>?.getBoolean(key: String, defaultValue: Boolean): Boolean = util.FileUtil.getBoolean(this, key, defaultValue)

fun Map<String, *>?.getString(key: String, defaultValue: String?): String? = util.FileUtil.getString(this, key, defaultValue)

/**
 * The stored string, or null when the key is not set.
 */
fun getStringPref(prefs: SharedPreferences, key: String): String? = util.ViewUtils.getStringPref(prefs, key)

/**
 * Null for an empty string, so that `?:` can supply a fallback.
 */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this

/**
 * A nullable string stored in these preferences under [key]; setting null removes the key.
 */
fun SharedPreferences.optionalString(key: String): ReadWriteProperty<Any?, String?> =
    object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = getString(key, null)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            edit().apply {
                if (value == null) remove(key) else putString(key, value)
            }.apply()
        }
    }
