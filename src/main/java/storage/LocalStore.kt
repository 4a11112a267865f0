package storage

import android.content.Context
import android.content.SharedPreferences

/** Values the app keeps on the device, in a preferences file of its own. */
class LocalStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("local_store", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
