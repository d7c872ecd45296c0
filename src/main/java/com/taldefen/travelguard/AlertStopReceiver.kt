/*
 * Turns the notification's stop-action broadcast into an ACTION_STOP request to
 * AlertForegroundService.
 */
package com.taldefen.travelguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlertStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AlertForegroundService.stop(context)
    }
}
