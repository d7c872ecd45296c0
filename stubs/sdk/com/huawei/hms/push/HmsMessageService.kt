// Stand-in for Huawei HMS push's message service (the push service can't be had here): a
// MESSAGING_EVENT intent whose extras hold a "token" goes to onNewToken, any other to
// onMessageReceived with the extras as the message data.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class HmsMessageService : Service() {

    open fun onNewToken(token: String, bundle: Bundle?) = Unit

    open fun onMessageReceived(message: RemoteMessage?) = Unit

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val token = extras?.getString("token")
        if (token != null) {
            onNewToken(token, extras)
        } else if (extras != null) {
            onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.get(it).toString() }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
