// Stand-in for the Tencent location SDK's request builder; the interval is handed to Android's
// LocationManager, the other switches are only kept.
package com.tencent.map.geolocation

class TencentLocationRequest private constructor() {
    var interval: Long = 5000L
        private set
    var allowGPS: Boolean = false
        private set
    var allowDirection: Boolean = false
        private set

    fun setInterval(interval: Long): TencentLocationRequest = apply { this.interval = interval }

    fun setAllowGPS(allow: Boolean): TencentLocationRequest = apply { allowGPS = allow }

    fun setAllowDirection(allow: Boolean): TencentLocationRequest = apply { allowDirection = allow }

    companion object {
        @JvmStatic
        fun create(): TencentLocationRequest = TencentLocationRequest()
    }
}
