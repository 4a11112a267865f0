/*
 * Exposes three SharedPreferences files as top-level properties. Each file is opened on its first
 * read through a lazy that wraps its provider object, then reused.
 */
package flipboard.service

import android.content.SharedPreferences

val globalSharedPrefs: SharedPreferences
    get() = globalSharedPrefsLazy.value
val globalUserSharedPrefs: SharedPreferences
    get() = globalUserSharedPrefsLazy.value
val globalNoBackupSharedPrefs: SharedPreferences
    get() = globalNoBackupSharedPrefsLazy.value

private val globalSharedPrefsLazy = lazy(GlobalPrefsProvider)
private val globalUserSharedPrefsLazy = lazy(UserPrefsProvider)
private val globalNoBackupSharedPrefsLazy = lazy(NoBackupPrefsProvider)
