// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): a marker
// icon is kept as the plain bitmap the app hands in.
package com.tencent.tencentmap.mapsdk.maps.model

import android.graphics.Bitmap

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptor(bitmap)
}
