// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): circle
// options and the circle the stand-in map keeps and draws.
package com.tencent.tencentmap.mapsdk.maps.model

class CircleOptions {
    var center: LatLng? = null; private set
    var radius = 0.0; private set
    var strokeWidth = 1f; private set
    var strokeColor = 0xFF000000.toInt(); private set
    var fillColor = 0; private set

    fun center(value: LatLng) = apply { center = value }
    fun radius(meters: Double) = apply { radius = meters }
    fun strokeWidth(value: Float) = apply { strokeWidth = value }
    fun strokeColor(value: Int) = apply { strokeColor = value }
    fun fillColor(value: Int) = apply { fillColor = value }
}

class Circle(val options: CircleOptions, private val onRemove: (Circle) -> Unit) {
    fun remove() = onRemove(this)
}
