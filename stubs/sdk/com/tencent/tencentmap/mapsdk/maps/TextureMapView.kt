// Stand-in for the Tencent map SDK's map view (the real one is a native-library renderer that
// can't run here): a plain Android View that draws a light background with a grid, then the
// circles, polylines and marker bitmaps its TencentMap keeps. A drag pans the camera; a tap goes
// to the topmost marker under it, else to the map click listener.
package com.tencent.tencentmap.mapsdk.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import kotlin.math.abs

class TextureMapView(context: Context) : View(context) {
    val map = TencentMap { invalidate() }.apply { density = resources.displayMetrics.density }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var destroyed = false

    /**
     * These lifecycle calls do nothing in this stub, while the real map view uses them to pause
     * and resume its rendering.
     */
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    fun onDestroy() {
        destroyed = true
        map.clearAllOverlays()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.onSizeChanged(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        // Only a plain background and grid are drawn here instead of the base map, which the real
        // SDK renders from map data.
        canvas.drawColor(0xFFEEF2F6.toInt())
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = 0xFFDDE3EA.toInt()
        val step = 64f * map.density
        var line = 0f
        while (line < width || line < height) {
            canvas.drawLine(line, 0f, line, height.toFloat(), paint)
            canvas.drawLine(0f, line, width.toFloat(), line, paint)
            line += step
        }
        if (destroyed || !TencentMapInitializer.agreePrivacy) return
        map.circles.forEach { circle ->
            val options = circle.options
            val center = options.center ?: return@forEach
            val (x, y) = map.toScreen(center)
            val radius = map.metersToPixels(options.radius, center.latitude)
            paint.style = Paint.Style.FILL
            paint.color = options.fillColor
            canvas.drawCircle(x, y, radius, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = options.strokeWidth
            paint.color = options.strokeColor
            canvas.drawCircle(x, y, radius, paint)
        }
        map.polylines.forEach { polyline ->
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = polyline.options.width
            paint.color = polyline.options.color
            polyline.options.points.map(map::toScreen).zipWithNext { (x1, y1), (x2, y2) ->
                canvas.drawLine(x1, y1, x2, y2, paint)
            }
        }
        map.markers.sortedBy { it.options.zIndex }.forEach { marker ->
            val bounds = markerBounds(marker) ?: return@forEach
            canvas.drawBitmap(marker.options.icon!!.bitmap, bounds.left, bounds.top, null)
        }
    }

    /**
     * Only a one-finger drag to pan and a tap are handled in this stub; there is no pinch or
     * double-tap zoom, which the real map view supports by default.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && (abs(event.x - lastX) > touchSlop || abs(event.y - lastY) > touchSlop)) dragging = true
                if (dragging) {
                    map.panBy(lastX - event.x, lastY - event.y, finished = false)
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) map.notifyCameraFinished() else onTap(event.x, event.y)
        }
        return true
    }

    private fun onTap(x: Float, y: Float) {
        val hit = map.markers.sortedByDescending { it.options.zIndex }
            .firstOrNull { markerBounds(it)?.contains(x, y) == true }
        if (hit != null && map.markerClickListener?.onMarkerClick(hit) == true) return
        map.mapClickListener?.onMapClick(map.fromScreen(x, y))
    }

    private fun markerBounds(marker: Marker): RectF? {
        val bitmap = marker.options.icon?.bitmap ?: return null
        val (x, y) = map.toScreen(marker.options.position ?: return null)
        val left = x - bitmap.width * marker.options.anchorU
        val top = y - bitmap.height * marker.options.anchorV
        return RectF(left, top, left + bitmap.width, top + bitmap.height)
    }
}
