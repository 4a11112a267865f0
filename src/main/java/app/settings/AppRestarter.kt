/*
 * Restarts the app when asked. showRestartDialog asks the user, and only its positive button calls
 * restartApp; the negative button just dismisses. restartApp schedules LaunchActivity to open a
 * moment later and then kills the current process.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.feed.setUpperTitle
import app.resources.StringRes
import com.AlertDialogBuilder
import flipboard.activities.LaunchActivity

internal object AppRestarter {
    fun showRestartDialog(context: Context, title: String) {
        AlertDialogBuilder(context)
            .setUpperTitle(title)
            .setMessage(StringRes.restart_app_message)
            .setPositiveButton("Close App") { dialog, which ->
                onRestartDialogClicked(context, dialog, which)
            }
            .setNegativeButton(StringRes.restart_app_cancel, null)
            .show()
    }

    private fun onRestartDialogClicked(context: Context, dialog: DialogInterface, which: Int) {
        restartApp(context)
    }

    fun restartApp(context: Context) {
        val startActivityIntent = Intent(context, LaunchActivity::class.java)
        // NEW_TASK together with CLEAR_TASK starts the launch activity as the root of a fresh task
        // with none of the old activities. NEW_TASK also lets the intent start from a context that
        // is not an activity.
        startActivityIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_NEW_TASK
        val intentId = 0
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                intentId,
                startActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmService = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The alarm is set to fire 100 ms from now in wall-clock time. If AlarmManager is
        // unavailable nothing is scheduled, but the process is still killed below.
        alarmService?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        if (context is Activity) {
            (context as Activity).moveTaskToBack(true)
        }
        // This has to come last, because nothing after the kill runs; the alarm is what brings the
        // app back.
        Process.killProcess(Process.myPid())
    }
}
