/*
 * Turns two broadcast actions into work for NotificationIntentService: the alarm's action starts
 * the new-video check, and the delete action starts the dismissal handling. Both go through
 * startWakefulService, so the device stays awake while the service starts. setupAlarm and
 * createDeleteIntent build their PendingIntent with broadcast, which targets this receiver with
 * the action set, and any other action is ignored.
 */
package br.com.zenviza.notificacaodenovosvideos.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver

/** Starts the new-video check on each alarm, and hands a dismissed notification to the service. */
class NotificationEventReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This instance is used only to build the intent for the chosen action.
        val service = NotificationIntentService()
        val serviceIntent = when (intent.action) {
            ACTION_START_NOTIFICATION_SERVICE -> service.createIntentStartNotificationService(context)
            ACTION_DELETE_NOTIFICATION -> service.createIntentDeleteNotification(context)
            else -> return
        }
        startWakefulService(context, serviceIntent)
    }

    fun createDeleteIntent(context: Context): PendingIntent = broadcast(context, ACTION_DELETE_NOTIFICATION)

    companion object {
        private const val ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE"
        private const val ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION"

        private fun broadcast(context: Context, action: String): PendingIntent {
            val intent = Intent(context, NotificationEventReceiver::class.java)
            intent.action = action
            // PendingIntents here differ only by action, so the two actions stay separate.
            // Scheduling the alarm again reuses the same PendingIntent, and AlarmManager then
            // replaces the old alarm instead of adding a second one.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /** Repeats the new-video check every half hour, the first one now. */
        fun setupAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP wakes a sleeping device, and on newer Android versions the system may
            // shift the repeat times of setRepeating.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_HALF_HOUR,
                broadcast(context, ACTION_START_NOTIFICATION_SERVICE)
            )
        }
    }
}
