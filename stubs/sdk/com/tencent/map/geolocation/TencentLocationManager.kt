// Stand-in for the Tencent location SDK's manager (the real SDK is a native-library location
// device): it takes its fixes from Android's LocationManager (GPS and network providers) and hands
// them to the listener as TencentLocation. Codes: 0 started, 1 privacy not agreed, 2 no provider
// could be used (no permission or none present).
package com.tencent.map.geolocation

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

class TencentLocationManager private constructor(context: Context) {

    private val system = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val bridges = HashMap<TencentLocationListener, LocationListener>()

    fun requestLocationUpdates(
        request: TencentLocationRequest,
        listener: TencentLocationListener,
        looper: Looper
    ): Int {
        if (!privacyAgreed) return 1
        removeUpdates(listener)
        val bridge = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                listener.onLocationChanged(Fix(location), TencentLocation.ERROR_OK, "OK")
            }

            override fun onProviderEnabled(provider: String) {
                listener.onStatusUpdate(provider, 1, "enabled")
            }

            override fun onProviderDisabled(provider: String) {
                listener.onStatusUpdate(provider, 0, "disabled")
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        val providers = listOfNotNull(
            LocationManager.GPS_PROVIDER.takeIf { request.allowGPS },
            LocationManager.NETWORK_PROVIDER
        )
        var started = 0
        for (provider in providers) {
            try {
                system.requestLocationUpdates(provider, request.interval, 0f, bridge, looper)
                started++
            } catch (e: SecurityException) {
                listener.onStatusUpdate(provider, 0, e.message)
            } catch (e: IllegalArgumentException) {
                listener.onStatusUpdate(provider, 0, e.message)
            }
        }
        if (started == 0) return 2
        bridges[listener] = bridge
        return 0
    }

    fun removeUpdates(listener: TencentLocationListener) {
        bridges.remove(listener)?.let { system.removeUpdates(it) }
    }

    private class Fix(location: Location) : TencentLocation {
        override val latitude = location.latitude
        override val longitude = location.longitude
        override val accuracy = location.accuracy
        override val provider: String? = location.provider
        override val time = location.time
    }

    companion object {
        @Volatile
        private var privacyAgreed = false

        @JvmStatic
        fun setUserAgreePrivacy(agree: Boolean) {
            privacyAgreed = agree
        }

        /** A new manager over the context's LocationManager; the caller keeps it for removeUpdates. */
        @JvmStatic
        fun getInstance(context: Context): TencentLocationManager =
            TencentLocationManager(context.applicationContext)
    }
}
