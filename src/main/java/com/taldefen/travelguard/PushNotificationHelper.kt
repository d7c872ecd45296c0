/*
 * Creates the two high-importance alert channels and posts alert notifications that open
 * MainActivity when tapped. The push channel plays the bundled alert_loop sound. The service
 * channel vibrates but sets no sound. showHighPriorityNotification ensures the push channel itself
 * before posting, so callers need not call ensureChannel first.
 */
package com.taldefen.travelguard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object PushNotificationHelper {

    /**
     * The app cannot change a channel's sound, vibration or importance once the channel exists, so
     * changing those settings here needs a new ID.
     */
    const val ALERT_PUSH_CHANNEL_ID = "alert_channels_v5"
    const val ALERT_SERVICE_CHANNEL_ID = "push_alarm_service_v1"

    fun ensureChannel(context: Context) {
        ensureAlertPushChannel(context)
        ensureAlertServiceChannel(context)
    }

    fun ensureAlertPushChannel(context: Context) {
        // Below Android 8.0 there are no channels, and the priority set on the notification
        // builder applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(NotificationManager::class.java)
        val alertSoundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.alert_loop}")
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            ALERT_PUSH_CHANNEL_ID,
            "设备异常告警",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "设备异常、游客异常等高优先级告警"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(alertSoundUri, audioAttributes)
        }

        // Creating a channel whose ID already exists does not reset the user's settings for it, so
        // this can run before every notification.
        manager.createNotificationChannel(channel)
    }

    fun ensureAlertServiceChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            ALERT_SERVICE_CHANNEL_ID,
            "持续告警",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "前台持续响铃/震动告警"
            enableVibration(true)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // 这里不设置 sound
        }

        manager.createNotificationChannel(channel)
    }

    fun showHighPriorityNotification(context: Context, title: String, body: String) {
        ensureAlertPushChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The request code is the current time modulo Int.MAX_VALUE, which always fits in an Int;
        // for example, 4294967300 % 2147483647 = 6. FLAG_IMMUTABLE is required for PendingIntents
        // on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, ALERT_PUSH_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // On Android 13 and later, if POST_NOTIFICATIONS is not granted, the method returns
        // silently and the built notification is dropped. Earlier versions post without a runtime
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                return
            }
        }

        // The same time-based formula gives each alert its own ID, so a new alert does not replace
        // one still on screen.
        val notifyId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        NotificationManagerCompat.from(context).notify(notifyId, notification)
    }
}
