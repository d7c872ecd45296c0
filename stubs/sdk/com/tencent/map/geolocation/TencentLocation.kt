// Stand-in for the Tencent location SDK's fix type (the real SDK is a native-library device that
// can't run here); only the members the app reads.
package com.tencent.map.geolocation

interface TencentLocation {
    val latitude: Double
    val longitude: Double
    val accuracy: Float
    val provider: String?
    val time: Long

    companion object {
        const val ERROR_OK = 0
    }
}
