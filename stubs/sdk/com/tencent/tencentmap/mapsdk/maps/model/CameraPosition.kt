// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): the
// camera's centre and zoom as the stand-in map keeps them.
package com.tencent.tencentmap.mapsdk.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
