/*
 * Keeps the chosen day/night mode as an enum ordinal in global prefs and applies it through
 * AppCompatDelegate. setMode writes first and then applies, and applying re-reads currentMode.
 */
package flipboard.util

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.service.globalSharedPrefs
import uh.StringRes

object DayNightManager {

    val currentMode: DayNightMode
        get() {
            // The default is 0 (SYSTEM) on API 29+, else 1 (LIGHT). Stored values are ordinals, so
            // reordering the enum changes saved choices, and an out-of-range value throws.
            val storedValue =  globalSharedPrefs.getInt("pref_key_day_night_mode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 0 else 1)
            return DayNightMode.values()[storedValue]
        }

    fun applyDayNightMode() {
        AppCompatDelegate.setDefaultNightMode(currentMode.mode)
    }

    fun setMode(newMode: DayNightMode) {
        globalSharedPrefs.edit {
            putInt("pref_key_day_night_mode", newMode.ordinal)
        }
        applyDayNightMode()
    }

    /**
     * Only SYSTEM is flagged as needing API 29.
     */
    enum class DayNightMode(val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean) {
        SYSTEM(StringRes.pref_day_night_system_title, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true),
        LIGHT(StringRes.pref_day_night_light_title, AppCompatDelegate.MODE_NIGHT_NO, false),
        DARK(StringRes.pref_day_night_dark_title, AppCompatDelegate.MODE_NIGHT_YES, false)
    }
}
