// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): marker
// options and the marker the stand-in map keeps and draws.
package com.tencent.tencentmap.mapsdk.maps.model

class MarkerOptions {
    var position: LatLng? = null; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var zIndex = 0f; private set
    var icon: BitmapDescriptor? = null; private set

    fun position(value: LatLng) = apply { position = value }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun zIndex(value: Float) = apply { zIndex = value }
    fun icon(value: BitmapDescriptor) = apply { icon = value }
}

class Marker(val id: String, val options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    fun remove() = onRemove(this)
}
