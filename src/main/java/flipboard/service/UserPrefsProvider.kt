/*
 * Opens the private "user_settings" preferences file from the app context, as a function object
 * used by lazy.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

internal object UserPrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return FlipboardManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
    }

}
