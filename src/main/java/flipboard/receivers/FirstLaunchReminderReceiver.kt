package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import res.R

/**
 * Reminds a user who left before finishing the first launch to come back: the alarm set by
 * [scheduleReminder] fires this receiver a day later, and it posts a notification that reopens the
 * first launch cover, unless the first launch was finished meanwhile.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!FlipboardManager.instance.isFirstLaunch()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.first_launch_reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val openIntent = Intent(context, FirstLaunchCoverActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.media_notification_icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "flipboard_first_launch_reminder"
        private const val REQUEST_CODE = 4711
        private const val NOTIFICATION_ID = 4711
        private const val REMINDER_DELAY_MS = 24L * 60 * 60 * 1000

        private fun alarmIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, REQUEST_CODE, Intent(context, FirstLaunchReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /** Sets the reminder to fire a day from now, replacing any earlier one. */
        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, alarmIntent(context))
        }

        /** Cancels a pending reminder and removes a reminder already shown. */
        @JvmStatic
        fun cancelReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent(context))
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }

        /** Reports that the app was opened from the reminder. */
        @JvmStatic
        fun onOpenedFromNotification() {
            UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, "first_launch_reminder")
                .submit()
        }
    }
}
