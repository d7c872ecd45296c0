// Stand-in for the Tencent map SDK (a native-library map renderer that can't run here): the map
// keeps the markers, circles, polylines, camera and listeners the app sets, and projects points
// with plain Web Mercator so the stand-in TextureMapView can draw them as simple shapes.
package com.tencent.tencentmap.mapsdk.maps

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Circle
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

class UiSettings {
    var scaleViewEnabled = true; private set
    var zoomControlsEnabled = true; private set

    fun setScaleViewEnabled(enabled: Boolean) { scaleViewEnabled = enabled }
    fun setZoomControlsEnabled(enabled: Boolean) { zoomControlsEnabled = enabled }
}

class TencentMap internal constructor(private val onChanged: () -> Unit) {
    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition?)
        fun onCameraChangeFinished(position: CameraPosition?)
    }

    val uiSettings = UiSettings()
    val markers = mutableListOf<Marker>()
    val circles = mutableListOf<Circle>()
    val polylines = mutableListOf<Polyline>()
    var cameraPosition: CameraPosition? = CameraPosition(LatLng(39.9087, 116.3975), 10f)
        private set
    internal var mapClickListener: OnMapClickListener? = null
    internal var markerClickListener: OnMarkerClickListener? = null
    private var cameraChangeListener: OnCameraChangeListener? = null
    private var nextMarkerId = 0
    private var pendingBoundsUpdate: CameraUpdate? = null
    internal var density = 1f
    internal var width = 0
    internal var height = 0

    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) { cameraChangeListener = listener }

    fun addMarker(options: MarkerOptions): Marker =
        Marker("marker_${nextMarkerId++}", options) { markers.remove(it); onChanged() }.also { markers += it; onChanged() }

    fun addCircle(options: CircleOptions): Circle =
        Circle(options) { circles.remove(it); onChanged() }.also { circles += it; onChanged() }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options) { polylines.remove(it); onChanged() }.also { polylines += it; onChanged() }

    fun clearAllOverlays() {
        markers.clear()
        circles.clear()
        polylines.clear()
        onChanged()
    }

    /** A bounds update made before the view has a size is kept and applied at layout. */
    fun moveCamera(update: CameraUpdate) {
        val current = cameraPosition ?: return
        val bounds = update.bounds
        if (bounds != null) {
            if (width <= 0 || height <= 0) {
                pendingBoundsUpdate = update
                return
            }
            val x1 = mercatorX(bounds.southwest.longitude)
            val x2 = mercatorX(bounds.northeast.longitude)
            val y1 = mercatorY(bounds.northeast.latitude)
            val y2 = mercatorY(bounds.southwest.latitude)
            val tile = TILE_SIZE * density
            val fitWidth = max(1, width - 2 * update.padding) / max((x2 - x1) * tile, 1e-12)
            val fitHeight = max(1, height - 2 * update.padding) / max((y2 - y1) * tile, 1e-12)
            val center = LatLng(latitudeOf((y1 + y2) / 2), longitudeOf((x1 + x2) / 2))
            setCamera(CameraPosition(center, log2(min(fitWidth, fitHeight)).toFloat()))
        } else {
            pendingBoundsUpdate = null
            setCamera(CameraPosition(update.target ?: current.target, update.zoom ?: current.zoom))
        }
    }

    internal fun onSizeChanged(newWidth: Int, newHeight: Int) {
        width = newWidth
        height = newHeight
        pendingBoundsUpdate?.let { pendingBoundsUpdate = null; moveCamera(it) }
    }

    /** Moves the centre by a screen distance in pixels; finished tells whether the gesture ended. */
    internal fun panBy(dx: Float, dy: Float, finished: Boolean) {
        val camera = cameraPosition ?: return
        val world = worldSize(camera.zoom)
        val x = mercatorX(camera.target.longitude) + dx / world
        val y = (mercatorY(camera.target.latitude) + dy / world).coerceIn(0.0, 1.0)
        setCamera(CameraPosition(LatLng(latitudeOf(y), longitudeOf(x)), camera.zoom), finished)
    }

    internal fun notifyCameraFinished() = cameraChangeListener?.onCameraChangeFinished(cameraPosition)

    /** Screen position of a point for the current camera and view size. */
    internal fun toScreen(point: LatLng): Pair<Float, Float> {
        val camera = cameraPosition ?: return 0f to 0f
        val world = worldSize(camera.zoom)
        val x = (mercatorX(point.longitude) - mercatorX(camera.target.longitude)) * world + width / 2.0
        val y = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world + height / 2.0
        return x.toFloat() to y.toFloat()
    }

    internal fun fromScreen(x: Float, y: Float): LatLng {
        val camera = cameraPosition ?: return LatLng(0.0, 0.0)
        val world = worldSize(camera.zoom)
        val mx = mercatorX(camera.target.longitude) + (x - width / 2.0) / world
        val my = mercatorY(camera.target.latitude) + (y - height / 2.0) / world
        return LatLng(latitudeOf(my.coerceIn(0.0, 1.0)), longitudeOf(mx))
    }

    internal fun metersToPixels(meters: Double, latitude: Double): Float {
        val zoom = cameraPosition?.zoom ?: return 0f
        val metersPerPixel = cos(Math.toRadians(latitude)) * 2 * PI * EARTH_RADIUS_M / worldSize(zoom)
        return (meters / metersPerPixel).toFloat()
    }

    private fun setCamera(position: CameraPosition, finished: Boolean = true) {
        cameraPosition = position.copy(zoom = position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        cameraChangeListener?.onCameraChange(cameraPosition)
        if (finished) cameraChangeListener?.onCameraChangeFinished(cameraPosition)
        onChanged()
    }

    private fun worldSize(zoom: Float) = TILE_SIZE * density * Math.pow(2.0, zoom.toDouble())

    private companion object {
        const val TILE_SIZE = 256.0
        const val EARTH_RADIUS_M = 6_378_137.0
        const val MIN_ZOOM = 3f
        const val MAX_ZOOM = 20f

        fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0
        fun mercatorY(latitude: Double): Double {
            val lat = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
            return 0.5 - ln(tan(PI / 4 + lat / 2)) / (2 * PI)
        }
        fun longitudeOf(x: Double) = x * 360.0 - 180.0
        fun latitudeOf(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)
    }
}
