/*
 * Opens the private "flipboard_settings_no_backup" preferences file from the app context, calling
 * getSharedPreferences on each invocation.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

internal object NoBackupPrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
    }

}
