package flipboard.service

import android.content.SharedPreferences

/** The app's preference files: the main settings and the per-user settings. */
object SharedPrefs {
    /** The main settings file ("flipboard_settings"). */
    @JvmStatic
    fun main(): SharedPreferences = globalSharedPrefs

    /** Settings of the signed-in user ("user_settings"); wiped when the user is reset. */
    @JvmStatic
    fun userPrefs(): SharedPreferences = globalUserSharedPrefs
}

fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefs

fun getGlobalUserSharedPrefs(): SharedPreferences = globalUserSharedPrefs

fun getGlobalNoBackupSharedPrefs(): SharedPreferences = globalNoBackupSharedPrefs
