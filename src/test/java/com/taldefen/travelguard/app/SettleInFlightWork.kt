package com.taldefen.travelguard.app

import android.os.Looper
import com.taldefen.travelguard.core.mqtt.MqttRealtimeClient
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Work still in flight when the activity closes (HTTP calls, the MQTT client) writes app state
 * from its own thread; it is let finish, and the main-thread follow-up run, before Robolectric
 * resets the main looper for the next test.
 */
class SettleInFlightWork : ExternalResource() {
    override fun after() {
        MqttRealtimeClient.disconnect()
        // The one-second wait lets HTTP and MQTT threads finish their state writes before the main
        // looper is drained. Writes landing after the reset would leak into the next test.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
