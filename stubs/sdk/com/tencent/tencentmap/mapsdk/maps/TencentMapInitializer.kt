// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): keeps the
// privacy consent flag; the stand-in map view draws no overlays until it is set.
package com.tencent.tencentmap.mapsdk.maps

object TencentMapInitializer {
    @Volatile
    var agreePrivacy = false
        private set

    @JvmStatic
    fun setAgreePrivacy(agree: Boolean) {
        agreePrivacy = agree
    }
}
