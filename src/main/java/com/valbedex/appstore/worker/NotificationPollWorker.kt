/*
 * Polls the server for the signed-in user's notifications on an IO dispatcher, keeps a high-water
 * mark of seen ids in shared preferences, and posts one system notification summarizing unread
 * items newer than that mark. doWork reads the session and device id, fetches, advances and saves
 * the mark, then calls ensureChannel before showNotification so the channel exists on API 26 and
 * up. An unsuccessful HTTP response or any exception returns retry; no user, no body, or nothing
 * new returns success.
 */
package com.valbedex.appstore.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valbedex.appstore.MainActivity
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверяет уведомления поддержки на сервере и показывает системное уведомление о новых непрочитанных.
 * Тап открывает MainActivity, передавая id тикета в EXTRA_OPEN_TICKET_ID.
 */
class NotificationPollWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        // With no signed-in user there is nothing to poll, so it returns success to avoid retries.
        val user = UserSession.getUser(context) ?: return@withContext Result.success()

        val deviceId = DeviceIdHelper.getDeviceId(context)
        val prefs = context.getSharedPreferences("appstore_prefs", Context.MODE_PRIVATE)
        // Defaults to 0 on first run, so every unread item in the first response counts as new.
        var lastSeenId = prefs.getInt(KEY_LAST_SEEN_NOTIFICATION_ID, 0)

        try {
            val response = ApiClient.service.getNotifications(userId = user.id, deviceId = deviceId)
            if (!response.isSuccessful) return@withContext Result.retry()
            val body = response.body() ?: return@withContext Result.success()
            if (!body.success || body.notifications.isNullOrEmpty()) return@withContext Result.success()

            // Uses the mark as it was before this poll. Example: mark 5 and response ids 4 unread,
            // 6 read, 7 unread gives newUnread = [7].
            val newUnread = body.notifications.filter { it.is_read == 0 && it.id > lastSeenId }
            // The mark moves to the highest id in the whole response, read items included, so in
            // the example it becomes 7.
            val maxIdInResponse = body.notifications.maxOfOrNull { it.id } ?: 0
            if (maxIdInResponse > lastSeenId) {
                lastSeenId = maxIdInResponse
            }
            // Saved before anything is shown, so these items are not reported again even if
            // posting the notification fails.
            prefs.edit().putInt(KEY_LAST_SEEN_NOTIFICATION_ID, lastSeenId).apply()

            if (newUnread.isEmpty()) return@withContext Result.success()

            ensureChannel(context)
            val firstTicketId = newUnread.firstOrNull()?.ticket_id
            val title = if (newUnread.size == 1) {
                when (newUnread.first().type) {
                    "ticket_reply" -> context.getString(R.string.notif_ticket_reply)
                    "ticket_closed" -> context.getString(R.string.notif_ticket_closed)
                    else -> context.getString(R.string.support_title)
                }
            } else {
                // For example, three new items give the title followed by " (3)".
                context.getString(R.string.notifications_title) + " (${newUnread.size})"
            }
            // A single item with a ticket shows "#ticket". Otherwise every item is listed, using
            // its own id when ticket_id is null.
            val bodyText = if (newUnread.size == 1 && firstTicketId != null) "#$firstTicketId"
            else newUnread.joinToString { "#${it.ticket_id ?: it.id}" }

            // 0 stands for no ticket, so showNotification adds no extra.
            showNotification(context, title, bodyText, firstTicketId ?: 0)
            return@withContext Result.success()
        } catch (e: Exception) {
            return@withContext Result.retry()
        }
    }

    private fun ensureChannel(context: Context) {
        // Channels exist only on API 26 and up. This runs before every post with the same id and
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.support_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    private fun showNotification(context: Context, title: String, text: String, ticketId: Int) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP
            // reuses an existing MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (ticketId > 0) putExtra(EXTRA_OPEN_TICKET_ID, ticketId)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // replaced on each post.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed NOTIFICATION_ID makes each post replace the previous one instead of adding
        // another.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val WORK_NAME = "notification_poll"
        /**
         * Key of the int extra carrying the ticket id. It is set only when the id is above 0.
         */
        const val EXTRA_OPEN_TICKET_ID = "open_support_ticket_id"
        private const val CHANNEL_ID = "kiosk_support"
        private const val NOTIFICATION_ID = 1001
        private const val KEY_LAST_SEEN_NOTIFICATION_ID = "last_seen_notification_id"
    }
}
