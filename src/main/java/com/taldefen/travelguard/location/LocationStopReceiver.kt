/*
 * Stops the location foreground service on any broadcast it receives, without looking at the
 * intent.
 */
package com.taldefen.travelguard.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocationStopReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        LocationForegroundService.stop(context)
    }
}
