package com.taldefen.travelguard.ui.common

import com.taldefen.travelguard.model.GroupMember
import com.tencent.tencentmap.mapsdk.maps.model.Circle
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.Polyline

/**
 * Per-map render state; cameraMemoryKey defaults to "standalone" and runtimeZoom starts at 15.
 */
internal class MapRenderCache {
    var gestureNotified = false
    var cameraMemoryKey = "standalone"
    var runtimeZoom = 15f
    var renderedOverlaySignature: String? = null
    val markerMembersById = mutableMapOf<String, GroupMember>()
    var lastAutoCameraSignature: String? = null
    val markerCache = mutableMapOf<String, Marker>()
    val polylineCache = mutableMapOf<String, Polyline>()
    val offLimitCircleCache = mutableMapOf<String, Circle>()
    var boundaryPolylineCache: Polyline? = null
    var lastOffLimitCircleSignature: Pair<Double, Double>? = null

    /**
     * Removes every overlay from the map before clearing its map, so no marker, polyline or circle
     * is left drawn without a cache entry that could remove it later.
     */
    fun resetAll() {
        invalidateOverlays()
        lastAutoCameraSignature = null
    }

    /**
     * Clearing the signature together with the member map makes the next render
     * rebuild all overlays.
     * Same as resetAll but keeps lastAutoCameraSignature, so a caller that only needs overlays
     * redrawn does not also lose the camera signature.
     */
    fun invalidateOverlays() {
        renderedOverlaySignature = null
        markerMembersById.clear()
        markerCache.values.forEach(Marker::remove)
        markerCache.clear()
        polylineCache.values.forEach(Polyline::remove)
        polylineCache.clear()
        offLimitCircleCache.values.forEach(Circle::remove)
        offLimitCircleCache.clear()
        boundaryPolylineCache?.remove()
        boundaryPolylineCache = null
        lastOffLimitCircleSignature = null
    }
}
