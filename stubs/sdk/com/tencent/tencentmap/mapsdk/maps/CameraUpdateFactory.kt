// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): a camera
// update is a plain description that the stand-in TencentMap applies to its camera.
package com.tencent.tencentmap.mapsdk.maps

import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds

class CameraUpdate internal constructor(
    internal val target: LatLng? = null,
    internal val zoom: Float? = null,
    internal val bounds: LatLngBounds? = null,
    internal val padding: Int = 0
)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(target = latLng, zoom = zoom)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds = bounds, padding = padding)

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate(zoom = zoom)
}
