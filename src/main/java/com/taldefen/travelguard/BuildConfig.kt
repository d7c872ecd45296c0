package com.taldefen.travelguard

/**
 * Build settings read by the app. The service addresses point at the backend stand-in on this
 * machine (stubs/backend); the vendor keys are placeholders that the SDK stand-ins in stubs/sdk
 * accept.
 */
object BuildConfig {
    const val API_BASE_URL = "http://127.0.0.1:18080"
    const val PUSH_BASE_URL = "http://127.0.0.1:18080"
    const val MQTT_BROKER_URL = "tcp://127.0.0.1:11883"
    const val TENCENT_MAP_API_KEY = "local-map-key"
    const val XIAOMI_APP_ID = "local-xiaomi-app"
    const val XIAOMI_APP_KEY = "local-xiaomi-key"
    const val VIVO_APP_ID = "local-vivo-app"
    const val VIVO_APP_KEY = "local-vivo-key"
}
