/*
 * Builds Kotlin property delegates that read and write one shared preferences entry each, with no
 * cached copy. For example, `var seen by booleanPref(prefs)` stores its value under "seen".
 */
package util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Properties stored in shared preferences, under the key given or else the property's name. */
object PreferenceDelegates {

    @JvmStatic
    fun booleanPref(prefs: SharedPreferences, key: String? = null, defaultValue: Boolean = false): ReadWriteProperty<Any?, Boolean> =
        object : ReadWriteProperty<Any?, Boolean> {
            // Every read goes to prefs, so writes made elsewhere under the same key show up here.
            override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = prefs.getBoolean(key ?: property.name, defaultValue)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
                // apply() writes to disk asynchronously, but it updates the in-memory values at
                // once, so a read right after sees the new value.
                prefs.edit().putBoolean(key ?: property.name, value).apply()
            }
        }

    @JvmStatic
    fun longPref(prefs: SharedPreferences, key: String? = null, defaultValue: Long = 0L): ReadWriteProperty<Any?, Long> =
        object : ReadWriteProperty<Any?, Long> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): Long = prefs.getLong(key ?: property.name, defaultValue)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
                prefs.edit().putLong(key ?: property.name, value).apply()
            }
        }
}
