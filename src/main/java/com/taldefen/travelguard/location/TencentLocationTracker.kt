/*
 * Drives Tencent location SDK updates on the main looper and forwards each valid fix to
 * LocationStore for the UI and to LocationReporter for upload. start must come first: it checks
 * consent, tells the SDK the user agreed, then asks for an update every second. stop removes this
 * listener and drops the manager. Failed fixes only record an error message, and a successful fix
 * clears it.
 */
package com.taldefen.travelguard.location

import android.content.Context
import android.os.Looper
import android.util.Log

import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest

class TencentLocationTracker(
    context: Context,
    private val locationReporter: LocationReporter = LocationReporter(context.applicationContext)
) : TencentLocationListener {

    private val appContext = context.applicationContext
    private var locationManager: TencentLocationManager? = null

    fun start() {
        // Without consent the stored location is cleared and a user-facing error is set, so the UI
        // does not keep showing an old position.
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            LocationStore.currentLocation = null
            LocationStore.lastError = "请先同意隐私政策后再使用定位功能"
            Log.w("TencentLocation", "用户未同意隐私政策，跳过定位 SDK 启动")
            return
        }

        // This is set only after the consent check passes, and before the manager instance is
        // obtained.
        TencentLocationManager.setUserAgreePrivacy(true)

        val manager = TencentLocationManager.getInstance(appContext)
        locationManager = manager

        // The 1 s interval matches the shortest throttle interval in LocationReporter, so with no
        // failures most fixes can be reported.
        val request = TencentLocationRequest
            .create()
            .setInterval(1000L)
            .setAllowGPS(true)
            .setAllowDirection(true)

        val code = manager.requestLocationUpdates(
            request,
            this,
            Looper.getMainLooper()
        )

        // Any non-zero return code is treated as a failure to start, and the code is shown in
        // lastError.
        if (code != 0) {
            LocationStore.lastError = "启动定位失败，code=$code"
            Log.e("TencentLocation", "启动定位失败 code=$code")
        } else {
            Log.i("TencentLocation", "腾讯定位已启动")
        }
    }

    fun stop() {
        // If start never obtained a manager, this call does nothing to the SDK.
        locationManager?.removeUpdates(this)
        locationManager = null
        Log.i("TencentLocation", "腾讯定位已停止")
    }

    override fun onLocationChanged(
        location: TencentLocation?,
        error: Int,
        reason: String?
    ) {
        // A failed fix leaves the previous currentLocation in place and updates only the error
        // message.
        if (error != TencentLocation.ERROR_OK || location == null) {
            LocationStore.lastError = "定位失败 error=$error reason=$reason"
            Log.e("TencentLocation", "定位失败 error=$error reason=$reason")
            return
        }

        // The timestamp falls back to the current time when the SDK reports zero or a negative
        // value.
        val currentLocation = CurrentLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            provider = location.provider,
            time = location.time.takeIf { it > 0 } ?: System.currentTimeMillis()
        )

        LocationStore.currentLocation = currentLocation
        LocationStore.lastError = null

        Log.i(
            "TencentLocation",
            "定位成功 lat=${currentLocation.latitude}, lng=${currentLocation.longitude}, accuracy=${currentLocation.accuracy}"
        )

        // Each valid fix is passed on, and LocationReporter decides whether it is actually sent.
        locationReporter.reportAsync(currentLocation)
    }

    override fun onStatusUpdate(
        name: String?,
        status: Int,
        desc: String?
    ) {
        Log.i("TencentLocation", "状态变化 name=$name status=$status desc=$desc")
    }
}
