/*
 * Opens the private "flipboard_settings" preferences file from the app context, as a function
 * object for lazy.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

internal object GlobalPrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    }

}
