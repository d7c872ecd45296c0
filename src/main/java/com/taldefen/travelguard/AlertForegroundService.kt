/*
 * Runs a foreground service that loops an alarm-stream sound and a repeating vibration until it is
 * told to stop. start() sends ACTION_START, and onStartCommand posts an ongoing notification
 * through startForeground before playback begins. The notification's stop button broadcasts to
 * AlertStopReceiver, which calls stop(); that sends ACTION_STOP to the same service, which
 * releases the player, cancels vibration, removes the notification and stops itself. startAlerting
 * and stopAlerting share the mediaPlayer and vibrator fields, and onDestroy also calls
 * stopAlerting.
 */
package com.taldefen.travelguard

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.PendingIntentCompat

class AlertForegroundService : Service() {
    companion object {
        const val ACTION_START = "com.taldefen.travelguard.ALERT_START"
        const val ACTION_STOP = "com.taldefen.travelguard.ALERT_STOP"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"

        private const val FOREGROUND_ID = 20001

        fun start(context: Context, title: String, body: String) {
            val intent = Intent(context, AlertForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
            }
            // From O onward, a service launched with startForegroundService must call
            // startForeground promptly. The ACTION_START branch of onStartCommand does this before
            // any playback starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, AlertForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            // If the service is not running, this creates it only to handle ACTION_STOP, which
            // then stops it at once.
            context.startService(intent)
        }

        private fun buildForegroundNotification(context: Context, title: String, body: String): Notification {
            PushNotificationHelper.ensureAlertServiceChannel(context)
            // The fixed request code with FLAG_UPDATE_CURRENT makes each build reuse and update
            // the same PendingIntent. The final false requests an immutable one.
            val stopPendingIntent = PendingIntentCompat.getBroadcast(
                context,
                30001,
                Intent(context, AlertStopReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT,
                false
            )
            // This channel id must already exist, so ensureAlertServiceChannel above has to run
            // first. Because the notification is ongoing and does not auto-cancel, it stays until
            // ACTION_STOP removes it.
            return NotificationCompat.Builder(context, PushNotificationHelper.ALERT_SERVICE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(0, "停止告警", stopPendingIntent)
                .build()
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onCreate() {
        super.onCreate()
        vibrator = getSystemService(Vibrator::class.java)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system recreates the service after START_STICKY, falls back
        // to ACTION_START. Alerting then resumes with the default title and body.
        val action = intent?.action ?: ACTION_START
        return when (action) {
            ACTION_STOP -> {
                stopAlerting()
                // STOP_FOREGROUND_REMOVE takes the notification away together with the foreground
                // state.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                START_NOT_STICKY
            }
            ACTION_START -> {
                val title = intent?.getStringExtra(EXTRA_TITLE) ?: "紧急告警"
                val body = intent?.getStringExtra(EXTRA_BODY) ?: "检测到异常，请立即处理"
                startForeground(FOREGROUND_ID, buildForegroundNotification(this, title, body))
                startAlerting()
                // If the process is killed, START_STICKY asks for the service to be recreated, and
                // that restart arrives with the null intent handled above.
                START_STICKY
            }
            else -> START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopAlerting()
        super.onDestroy()
    }

    private fun startAlerting() {
        // Repeated ACTION_START calls reuse an existing player and only resume it if it is not
        // playing. A new player is made only after stopAlerting has cleared the field. If create
        // returns null, apply is skipped and vibration still runs.
        if (mediaPlayer == null) {
            // The attributes go to create, which sets them before prepare, so the sound plays on the
            // alarm stream; set after prepare they would be ignored.
            mediaPlayer = MediaPlayer.create(
                this,
                R.raw.alert_loop,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )?.apply {
                isLooping = true
                start()
            }
        } else if (mediaPlayer?.isPlaying != true) {
            mediaPlayer?.start()
        }

        vibrator?.let { vib ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Timings are in milliseconds: 0 delay, 1200 on, 600 off, 1200 on, 600 off. The on
                // segments use amplitude 255, and repeat index 0 loops the whole 3600 ms pattern
                // until cancel.
                vib.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 1200, 600, 1200, 600),
                        intArrayOf(0, 255, 0, 255, 0),
                        0
                    )
                )
            } else {
                // The pre-O call takes the same timings and repeat index but has no amplitude
                // control.
                @Suppress("DEPRECATION")
                vib.vibrate(longArrayOf(0, 1200, 600, 1200, 600), 0)
            }
        }
    }

    /**
     * Every step here tolerates a null player. A second call, for example from onDestroy after
     * ACTION_STOP, only cancels vibration again.
     */
    private fun stopAlerting() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        // A released player cannot be restarted, so clearing the field makes the next
        // startAlerting create a new one.
        mediaPlayer = null
        vibrator?.cancel()
    }
}
