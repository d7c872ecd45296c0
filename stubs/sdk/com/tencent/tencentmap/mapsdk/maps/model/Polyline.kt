// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): polyline
// options and the polyline the stand-in map keeps and draws.
package com.tencent.tencentmap.mapsdk.maps.model

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0xFF000000.toInt(); private set
    var width = 1f; private set

    fun add(point: LatLng) = apply { points += point }
    fun color(value: Int) = apply { color = value }
    fun width(value: Float) = apply { width = value }
}

class Polyline(val options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    fun remove() = onRemove(this)
}
