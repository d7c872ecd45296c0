/*
 * Sends the device's position to the backend, but only with privacy consent and a stored positive
 * user id, and throttled unless the report is forced. Both public entry points go through one
 * internal path. It checks consent, login, the throttle and an in-flight flag, records the
 * position and time as the last report, then launches an IO coroutine. That coroutine reads the
 * active group and battery level, publishes over MQTT when a group is active, and then posts an
 * HTTP report whose rawJson field records whether MQTT succeeded. A count of consecutive failures,
 * reset when an HTTP report succeeds, lengthens the throttle interval.
 */
package com.taldefen.travelguard.location

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log

import com.taldefen.travelguard.core.mqtt.MqttRealtimeClient
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.core.storage.AuthStorage

import java.time.Instant

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

class LocationReporter(
    context: Context
) {

    companion object {
        private const val TAG = "LocationReporter"
    }

    private val appContext = context.applicationContext

    private val apiClient = ApiClient(appContext)
    private val authStorage = AuthStorage(appContext)
    /**
     * SupervisorJob stops one failed report coroutine from cancelling the scope for later reports,
     * and Dispatchers.IO keeps the network and storage calls off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starting at 0 makes the first non-forced call pass the interval check in shouldReport.
     */
    private var lastReportAt: Long = 0L
    private var lastLatitude: Double? = null
    private var lastLongitude: Double? = null
    /**
     * The IO coroutine writes this field and shouldReport reads it on the caller's thread, which
     * is why it is volatile.
     */
    @Volatile private var failCount: Int = 0
    @Volatile private var reporting: Boolean = false

    fun reportAsync(location: CurrentLocation) {
        reportInternal(
            location = location,
            force = false,
            scene = "location_foreground_service"
        )
    }

    /**
     * Forcing skips only the throttle, while consent, login and the in-flight check still apply.
     */
    fun forceReportAsync(
        location: CurrentLocation,
        scene: String = "location_watchdog"
    ) {
        reportInternal(
            location = location,
            force = true,
            scene = scene
        )
    }

    private fun reportInternal(
        location: CurrentLocation,
        force: Boolean,
        scene: String
    ) {
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.w(TAG, "用户未同意隐私政策，跳过定位上报")
            return
        }

        val userId = authStorage.getUserId()

        // A null or non-positive id counts as logged out, and the log includes the stored account
        // and mobile to help diagnose it.
        if (userId == null || userId <= 0L) {
            Log.w(
                TAG,
                "未登录，跳过定位上报。" +
                    "AuthStorage userId=$userId " +
                    "account=${authStorage.getAccount()} " +
                    "mobile=${authStorage.getMobile()}"
            )
            return
        }

        if (!force && !shouldReport(location.latitude, location.longitude)) {
            return
        }

        // The flag is set here, before the launch, so a second call cannot pass this check while
        // the first report has not started yet.
        if (reporting) {
            Log.i(TAG, "上一次定位仍在上报中，跳过本次 scene=$scene force=$force")
            return
        }

        // These values are recorded before the network attempt, so a failed report still resets
        // the throttle window.
        lastReportAt = System.currentTimeMillis()
        lastLatitude = location.latitude
        lastLongitude = location.longitude
        reporting = true

        scope.launch {
            try {
                val groupId = authStorage.getActiveGroupId()
                val hasActiveGroup = authStorage.hasActiveGroup()
                val batteryLevel = readBatteryLevel()

                // MQTT is tried only when the user is in an active group with a non-blank id, and
                // a false result still falls through to the HTTP post below.
                val mqttSent = if (
                    hasActiveGroup &&
                    !groupId.isNullOrBlank()
                ) {
                    val success = MqttRealtimeClient.publishLocation(
                        context = appContext,
                        groupId = groupId,
                        userId = userId,
                        location = location,
                        batteryLevel = batteryLevel
                    )

                    if (success) {
                        Log.i(
                            TAG,
                            "MQTT 定位上报成功 userId=$userId groupId=$groupId scene=$scene"
                        )
                    } else {
                        Log.w(
                            TAG,
                            "MQTT 定位上报未成功，继续走 HTTP 上报 " +
                                "userId=$userId groupId=$groupId scene=$scene"
                        )
                    }

                    success
                } else {
                    false
                }

                // This debug object is sent as a string inside the body, and its transport is
                // "mqtt_and_http" only when the MQTT publish returned true.
                val rawDebugJson = JSONObject()
                    .put("groupId", groupId)
                    .put("scene", scene)
                    .put("hasActiveGroup", hasActiveGroup)
                    .put("mqttSent", mqttSent)
                    .put("forceReport", force)
                    .put("transport", if (mqttSent) "mqtt_and_http" else "http_only")
                    .put("provider", location.provider ?: JSONObject.NULL)

                // A null provider becomes "gps" in locateSource but JSON null in rawJson, and
                // deviceTime is the ISO-8601 UTC instant at send time, not the fix time.
                val body = JSONObject()
                    .put("userId", userId)
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("locateSource", location.provider ?: "gps")
                    .put("batteryLevel", batteryLevel ?: JSONObject.NULL)
                    .put("deviceTime", Instant.now().toString())
                    .put("rawJson", rawDebugJson.toString())

                val result = apiClient.post(
                    path = "/api/location/report",
                    body = body
                )

                // If requireSuccess throws, the catch below counts the failure, as it does for any
                // exception from the earlier steps.
                val response = result.requireSuccess("定位上报失败")

                failCount = 0

                Log.i(
                    TAG,
                    "HTTP 定位上报成功: " +
                        "userId=$userId " +
                        "lat=${location.latitude} " +
                        "lng=${location.longitude} " +
                        "batteryLevel=$batteryLevel " +
                        "mqttSent=$mqttSent " +
                        "scene=$scene " +
                        "response=$response"
                )
            } catch (e: Exception) {
                // The next non-forced call then waits longer: one failure sets the interval to 2
                // s, two failures to 5 s, and three or more to 15 s.
                failCount++
                Log.e(TAG, "定位上报失败 scene=$scene force=$force", e)
            } finally {
                // Running in finally clears the flag after both success and failure, so later
                // calls are not blocked forever.
                reporting = false
            }
        }
    }

    // Throttles reports: the minimum interval grows with consecutive failures,
    // but a move of at least 15 m is reported right away.
    private fun shouldReport(
        lat: Double,
        lng: Double
    ): Boolean {
        val now = System.currentTimeMillis()

        // For example, with failCount 2 a call 3 s after the last report is sent only if the
        // device has moved at least 15 m.
        val minInterval = when {
            failCount <= 0 -> 1000L
            failCount == 1 -> 2000L
            failCount == 2 -> 5000L
            else -> 15000L
        }

        if (now - lastReportAt >= minInterval) {
            return true
        }

        val oldLat = lastLatitude
        val oldLng = lastLongitude

        // These values are null only before the first report has been recorded.
        if (oldLat == null || oldLng == null) {
            return true
        }

        return distanceMeters(
            lat1 = oldLat,
            lng1 = oldLng,
            lat2 = lat,
            lng2 = lng
        ) >= 15.0
    }

    /**
     * Uses the haversine formula: a is the squared half-chord, c is the central angle in radians,
     * and the result is c times the mean Earth radius. For example, a 0.0001° change in latitude
     * gives about 1.745e-6 rad × 6371000 ≈ 11.1 m, which is below the 15 m threshold.
     */
    private fun distanceMeters(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double
    ): Double {
        val earthRadius = 6371000.0

        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)

        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) *
                cos(Math.toRadians(lat2)) *
                sin(dLng / 2) *
                sin(dLng / 2)

        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return earthRadius * c
    }

    /**
     * Returns a percentage from 0 to 100, or null when neither source gives a usable value or an
     * exception occurs.
     */
    private fun readBatteryLevel(): Int? {
        return try {
            val batteryManager =
                appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

            val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            // A value outside 0..100 falls back to the sticky battery broadcast.
            if (level in 0..100) {
                level
            } else {
                // Calling registerReceiver with a null receiver returns the last sticky
                // ACTION_BATTERY_CHANGED intent without registering anything.
                val intent =
                    appContext.registerReceiver(
                        null,
                        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )

                val rawLevel = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

                // The level is scaled to a percentage, so level 45 with scale 50 gives 90.
                if (rawLevel >= 0 && scale > 0) {
                    (rawLevel * 100f / scale).toInt()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "读取电量失败", e)
            null
        }
    }
}
