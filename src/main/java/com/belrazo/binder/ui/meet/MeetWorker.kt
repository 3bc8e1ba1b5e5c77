/*
 * Shows or removes the ongoing meet notification, chosen by the show_notification input flag,
 * which defaults to showing. Each branch first launches a coroutine on K_2.b() that passes a
 * Payload to c_2.c().j: 146 when showing and 147 when removing. The worker does not wait for that
 * coroutine. Both branches use notification id -1001, so a removal clears what a show posted, and
 * both branches report success.
 */
package com.belrazo.binder.ui.meet

import ad.c_2
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.call.CallManager
import com.belrazo.binder.ui.common.Navigator
import app.interactor.AppContext
import app.model.Payload
import kotlinx.coroutines.launch
import oc.K_2
import app.res.R
class MeetWorker(
    private val context: Context,
    parameters: WorkerParameters
) :
    CoroutineWorker(context, parameters) {

    private fun buildNotification(): Notification {
        val channelId = AppContext.getChannelIdPrefix()
        // The escaped dollar sign makes the channel id the prefix followed by a literal "$meet";
        // for example, prefix "p" gives "p$meet".
        val builder = NotificationCompat.Builder(context, "$channelId\$meet")
        // Because it is ongoing and not auto-cancelled, the notification stays until it is
        // cancelled in code.
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory(Notification.CATEGORY_SERVICE)
        builder.setSmallIcon(R.drawable.notificationIcon)
        builder.setColor(context.resources.getColor(R.color.notificationColor))
        builder.setContentTitle(context.getString(R.string.meetNotificationTitle))
        builder.setContentText(context.getString(R.string.meetNotificationText))
        val intent: Intent = Intent(context, Navigator.getActivityClass(4))
        // The call_type extra is added only while a call is in progress.
        if (CallManager.getInstance().currentCall != null) {
            intent.putExtra("call_type", 0)
        }
        intent.putExtra("meet_foreground_notification", true)
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT refreshes the extras of a
        // pending intent already made with request code 0.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        builder.setContentIntent(PendingIntent.getActivity(context, 0 /* Request code */, intent, flags))
        return builder.build()
    }

    override suspend fun doWork(): ListenableWorker.Result {
        return if (inputData.getBoolean(KEY_SHOW_NOTIFICATION, true)) {
            // Announce that the meet notification is being shown
            K_2.b().launch {
                c_2.c().j(Payload(146))
            }
            val notification = buildNotification()
            NotificationManagerCompat.from(applicationContext)
                .notify(-1001, notification)
            ListenableWorker.Result.success()
        } else {
            // Announce that the meet notification is being removed
            K_2.b().launch {
                c_2.c().j(Payload(147))
            }
            NotificationManagerCompat.from(applicationContext).cancel(-1001)
            ListenableWorker.Result.success()
        }
    }

    companion object {
        internal const val KEY_SHOW_NOTIFICATION = "show_notification"
    }
}
