package com.taldefen.travelguard.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import com.taldefen.travelguard.R
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

private fun vectorPinMarkerBitmap(
    context: Context,
    state: MemberMarkerState,
    zoom: Float,
    isMe: Boolean = false
): Bitmap {
    val density = context.resources.displayMetrics.density
    val markerSizeDp = markerImageSizeDp(state = state, zoom = zoom, isMe = isMe)
    // The circle never drops below 42 dp, even when the size tier asks for 24 or 28 dp.
    val circleSizePx = markerSizeDp.dpToPx(context).coerceAtLeast((42f * density).roundToInt())
    val width = circleSizePx
    // The height is at least the circle plus 16 dp for the tail. At density 2 and 56 dp, the
    // circle is 112 px and 56*1.28*2 rounds to 143, so the floor of 32+112=144 wins.
    val height = (markerSizeDp * 1.28f * density).roundToInt().coerceAtLeast((16f * density).roundToInt() + circleSizePx)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val markerColor = if (isMe) {
        Color.parseColor("#6C63FF")
    } else when (state) {
        MemberMarkerState.GUIDE -> Color.parseColor("#1F6FFF")
        MemberMarkerState.NORMAL -> Color.parseColor("#2DBE60")
        MemberMarkerState.LOW_BATTERY -> Color.parseColor("#FF8A1D")
        MemberMarkerState.OUT_OF_FENCE -> Color.parseColor("#FF5252")
        MemberMarkerState.LOST -> Color.parseColor("#8A97AA")
    }
    val borderColor = Color.WHITE
    val circleCX = width / 2f
    // The head's radius is 0.34 of circleSizePx, and its center sits 4 dp below the top edge.
    val circleCy = 4f * density + circleSizePx * 0.34f
    // The tail starts inside the head circle, so the seam between the triangle and the circle is
    // covered.
    val tailTopY = circleCy + circleSizePx * 0.34f * 0.58f
    val tailBottomY = height - 3f * density
    val tailHalfWidth = circleSizePx * 0.34f * 0.64f

    // The translucent shadow ellipse under the tip is drawn first, so the tail and head paint over
    // it.
    paint.color = Color.argb(45, 0, 0, 0)
    canvas.drawOval(
        RectF(
            circleCX - circleSizePx * 0.34f * 0.72f,
            tailBottomY - 3f * density,
            circleCX + circleSizePx * 0.34f * 0.72f,
            tailBottomY + 3f * density
        ),
        paint
    )

    val tailPath = Path().apply {
        moveTo(circleCX - tailHalfWidth, tailTopY)
        lineTo(circleCX + tailHalfWidth, tailTopY)
        lineTo(circleCX, tailBottomY)
        close()
    }
    paint.color = borderColor
    canvas.drawPath(tailPath, paint)

    paint.color = borderColor
    canvas.drawCircle(circleCX, circleCy, circleCy, paint)

    // The colored tail is narrower than the white one and ends 5 dp short of the tip, which leaves
    // a white outline showing around it.
    val tailInnerPath = Path().apply {
        moveTo(circleCX - circleSizePx * 0.34f * 0.52f, tailTopY)
        lineTo(circleCX + circleSizePx * 0.34f * 0.52f, tailTopY)
        lineTo(circleCX, tailBottomY - 5f * density)
        close()
    }
    paint.color = markerColor
    canvas.drawPath(tailInnerPath, paint)
    canvas.drawCircle(circleCX, circleCy, circleSizePx * 0.34f, paint)

    val glyph = when {
        isMe -> "我"
        state == MemberMarkerState.GUIDE -> "导"
        state == MemberMarkerState.LOW_BATTERY -> "电"
        state == MemberMarkerState.OUT_OF_FENCE -> "出"
        state == MemberMarkerState.LOST -> "失"
        else -> "人"
    }
    paint.color = Color.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.textSize = circleSizePx * 0.34f * 0.92f
    // Offsetting by half of (descent + ascent) centers the glyph vertically on circleCy rather
    // than on its baseline.
    val textBaseline = circleCy - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(glyph, circleCX, textBaseline, paint)

    return bitmap
}

private fun buildMarkerBitmap(
    context: Context,
    state: MemberMarkerState,
    zoom: Float,
    isMe: Boolean = false,
    label: String = ""
): Bitmap {
    // The label threshold matches the middle tier of markerImageSizeDp. Below it only plain dots
    // are drawn.
    val showLabel = zoom >= 17.5f

    if (!showLabel) {
        val color = when {
            state == MemberMarkerState.GUIDE -> Color.parseColor("#2F7BFF")
            state == MemberMarkerState.NORMAL -> Color.parseColor("#2F7BFF")
            state.isAbnormal() -> Color.parseColor("#FF4D4F")
            else -> Color.parseColor("#2F7BFF")
        }
        // These dot sizes are raw pixels and are not scaled by density.
        val size = if (isMe) 34 else if (state == MemberMarkerState.GUIDE) 28 else 24
        return simpleDotBitmap(color = color, sizePx = size)
    }

    val imageSizeDp = markerImageSizeDp(state = state, zoom = zoom, isMe = isMe)
    val imageSizePx = imageSizeDp.dpToPx(context)

    return drawableToBitmap(
        context = context,
        drawableRes = markerDrawableRes(state),
        widthPx = imageSizePx,
        heightPx = imageSizePx
    )
}

private fun markerDrawableRes(state: MemberMarkerState): Int {
    return when (state) {
        MemberMarkerState.GUIDE -> R.drawable.marker_guide_blue
        MemberMarkerState.NORMAL -> R.drawable.marker_normal_green
        MemberMarkerState.LOW_BATTERY -> R.drawable.marker_low_battery_orange
        MemberMarkerState.OUT_OF_FENCE -> R.drawable.marker_out_of_fence_red
        MemberMarkerState.LOST -> R.drawable.marker_lost_gray
    }
}

private fun drawableToBitmap(
    context: Context,
    drawableRes: Int,
    widthPx: Int,
    heightPx: Int
): Bitmap {
    // If the resource cannot be loaded, this falls back to a NORMAL-state fixed-pixel pin and
    // ignores the requested width and height.
    val drawable = ContextCompat.getDrawable(context, drawableRes)
        ?: return fallbackLargeMarkerBitmap(MemberMarkerState.NORMAL)

    // Raster drawables are scaled directly. Anything else, such as a vector, is rendered onto a
    // new canvas at the requested size.
    if (drawable is BitmapDrawable && drawable.bitmap != null) {
        return Bitmap.createScaledBitmap(drawable.bitmap, widthPx, heightPx, true)
    }

    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, widthPx, heightPx)
    drawable.draw(canvas)
    return bitmap
}

private fun markerImageSizeDp(
    state: MemberMarkerState,
    zoom: Float,
    isMe: Boolean = false
): Int {
    return when {
        // There are three zoom tiers. At each tier the self marker is largest, then the guide
        // marker, then everyone else.
        zoom >= 18.8f -> if (isMe) 86 else if (state == MemberMarkerState.GUIDE) 76 else 68
        zoom >= 17.5f -> if (isMe) 72 else if (state == MemberMarkerState.GUIDE) 64 else 56
        else -> if (isMe) 34 else if (state == MemberMarkerState.GUIDE) 28 else 24
    }
}

private fun Int.dpToPx(context: Context): Int {
    return (this * context.resources.displayMetrics.density).roundToInt()
}

private fun markerLabelTopSpacerPx(context: Context, state: MemberMarkerState, zoom: Float, isMe: Boolean): Int {
    val markerSizePx = markerImageSizeDp(state = state, zoom = zoom, isMe = isMe).dpToPx(context).toFloat()
    val gap = (2f * context.resources.displayMetrics.density).roundToInt()
    // The spacer is the part of the marker height below the large-mode anchor fraction, plus a 2
    // dp gap.
    return (markerSizePx * (1f - markerAnchorY(isLargeMode = true))).roundToInt() + gap
}

private fun shortMarkerLabel(label: String): String {
    val cleaned = label.trim()
    // Labels are trimmed and capped at 6 characters. For example, "  Alexander " becomes
    // "Alexan…".
    return if (cleaned.length <= 6) cleaned else cleaned.take(6) + "…"
}

private fun buildMarkerNameLabelBitmap(context: Context, label: String, topSpacerPx: Int): Bitmap {
    val text = shortMarkerLabel(label)
    // A blank label still returns a 1×1 transparent bitmap, because a bitmap cannot have zero
    // size.
    if (text.isBlank()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    val metrics = context.resources.displayMetrics
    val density = metrics.density
    val scaledDensity = metrics.scaledDensity
    // A negative spacer is clamped to 0 so the bitmap height stays at least labelHeight.
    val safeTopSpacer = topSpacerPx.coerceAtLeast(0)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#17233A")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = scaledDensity * 12f
    }
    val horizontalPadding = (8f * density).roundToInt()
    // The label height is 24 dp but never less than 22 px, even on low-density screens.
    val labelHeight = (24f * density).roundToInt().coerceAtLeast(22)
    val labelWidth = maxOf(
        (42f * density).roundToInt(),
        paint.measureText(text).roundToInt() + horizontalPadding * 2
    )
    val bitmap = Bitmap.createBitmap(labelWidth, safeTopSpacer + labelHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = RectF(0f, safeTopSpacer.toFloat(), labelWidth.toFloat(), (safeTopSpacer + labelHeight).toFloat())
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(235, 255, 255, 255)
    }
    // The 999 corner radius exceeds half the height, which turns the ends into full semicircles.
    canvas.drawRoundRect(rect, 999f, 999f, bgPaint)
    val textBaseline = safeTopSpacer.toFloat() + labelHeight.toFloat() / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(text, labelWidth / 2f, textBaseline, paint)
    return bitmap
}

private fun simpleDotBitmap(color: Int, sizePx: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
    }
    val radius = sizePx / 2f
    canvas.drawCircle(radius, radius, radius, paint)
    paint.color = color
    canvas.drawCircle(radius, radius, radius * 0.72f, paint)
    return bitmap
}

private fun fallbackLargeMarkerBitmap(state: MemberMarkerState, isMe: Boolean = false): Bitmap {
    // The fallback uses fixed pixel geometry and does not scale with density.
    val size = if (isMe) 108 else 96
    val bitmap = Bitmap.createBitmap(size, if (isMe) 132 else 118, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val centerX = size / 2f
    val color = when {
        isMe -> Color.parseColor("#6C63FF")
        state == MemberMarkerState.GUIDE -> Color.parseColor("#1F6FFF")
        state == MemberMarkerState.NORMAL -> Color.parseColor("#2DBE60")
        state == MemberMarkerState.LOW_BATTERY -> Color.parseColor("#FF8A1D")
        state == MemberMarkerState.OUT_OF_FENCE -> Color.parseColor("#FF5252")
        else -> Color.parseColor("#8A97AA")
    }

    paint.color = Color.WHITE
    canvas.drawCircle(centerX, 43f, 39f, paint)
    paint.color = color
    canvas.drawCircle(centerX, 43f, 33f, paint)

    val tail = Path().apply {
        moveTo(centerX - 18f, 72f)
        lineTo(centerX + 18f, 72f)
        lineTo(centerX, 112f)
        close()
    }
    paint.color = color
    canvas.drawPath(tail, paint)

    paint.color = Color.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.textSize = 24f
    val label = when (state) {
        MemberMarkerState.GUIDE -> "导"
        MemberMarkerState.NORMAL -> "正"
        MemberMarkerState.LOW_BATTERY -> "电"
        MemberMarkerState.OUT_OF_FENCE -> "出"
        MemberMarkerState.LOST -> "失"
    }
    canvas.drawText(label, centerX, 43f - (paint.descent() + paint.ascent()) / 2f, paint)
    return bitmap
}

private fun selfMarkerBitmap(): Bitmap {
    return simpleDotBitmap(Color.parseColor("#6C63FF"), 26)
}

// About 111,320 m per degree of latitude; a longitude degree shrinks with cos(latitude).
private fun buildCircleBoundsPoints(center: LatLng, radiusMeters: Double): List<LatLng> {
    // About 111,320 m per degree of latitude. For example, 500 m gives about 0.00449°, and at
    // latitude 60° (cos 0.5) the longitude delta is about 0.00898°.
    val latDelta = radiusMeters / 111_320.0
    val cosLat = cos(Math.toRadians(center.latitude))
    // Near the poles cos(latitude) goes to zero and the longitude span would blow up, so its
    // magnitude is clamped to 0.01. That caps lonDelta at 100 times latDelta.
    val lonDelta = radiusMeters / (111_320.0 * if (abs(cosLat) < 0.01) 0.01 else cosLat)
    return listOf(
        LatLng(center.latitude + latDelta, center.longitude),
        LatLng(center.latitude - latDelta, center.longitude),
        LatLng(center.latitude, center.longitude + lonDelta),
        LatLng(center.latitude, center.longitude - lonDelta)
    )
}

private fun buildInnerCircleCountPosition(center: LatLng, radiusMeters: Double): LatLng {
    // The count label sits on the center's meridian, 0.64 of the radius south of the center.
    val latDelta = (radiusMeters * 0.64) / 111_320.0
    return LatLng(center.latitude - latDelta, center.longitude)
}

private fun buildCircleCountBitmap(context: Context, text: String): Bitmap {
    val density = context.resources.displayMetrics.density
    val scaledDensity = context.resources.displayMetrics.scaledDensity
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1F6FFF")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = 18f * scaledDensity
    }
    val horizontalPadding = (15f * density).roundToInt()
    val verticalPadding = (7f * density).roundToInt()
    val width = maxOf((58f * density).roundToInt(), paint.measureText(text).roundToInt() + horizontalPadding * 2)
    // The height covers the text size plus vertical padding, with a minimum of 34 dp. The width
    // has a minimum of 58 dp.
    val height = (paint.textSize + verticalPadding * 2).roundToInt().coerceAtLeast((34f * density).roundToInt())
    val safePadding = (3f * density).roundToInt().coerceAtLeast(2)
    // The extra margin on every side leaves room for the shadow, which is offset by 1 dp right and
    // down.
    val bitmap = Bitmap.createBitmap(width + safePadding * 2, height + safePadding * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = RectF(safePadding.toFloat(), safePadding.toFloat(), (safePadding + width).toFloat(), (safePadding + height).toFloat())
    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(42, 0, 0, 0)
    }
    canvas.drawRoundRect(RectF(rect.left + density, rect.top + density, rect.right + density, rect.bottom + density), 999f, 999f, shadowPaint)
    canvas.drawRoundRect(rect, 999f, 999f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(242, 255, 255, 255)
    })
    canvas.drawRoundRect(rect, 999f, 999f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        // This color string includes an alpha byte, so the outline is semi-transparent.
        color = Color.parseColor("#881F6FFF")
    })
    val textBaseline = rect.centerY() - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(text, rect.centerX(), textBaseline, paint)
    return bitmap
}

private fun buildSupervisionSummaryText(group: TourGroup?, lostContactMemberIds: Set<String>): String {
    // Members are de-duplicated by id. A blank id falls back to a name key, so two blank-id
    // members with the same name count once. Alert-exempt members are excluded.
    val totalMembers = group?.members
        ?.distinctBy { it.id.ifBlank { "name:${it.name}" } }
        ?.filterNot { it.alertExempt }
        ?: emptyList()
    val total = totalMembers.size
    // An empty string is returned when there is no group or no countable member.
    if (total <= 0) return ""
    val guideOrNormalCount = totalMembers.count { member ->
        when (resolveMemberMarkerState(member, lostContactMemberIds)) {
            MemberMarkerState.GUIDE,
            MemberMarkerState.NORMAL -> true
            else -> false
        }
    }
    // For example, 3 guide or normal members out of 5 gives "3/5".
    return "$guideOrNormalCount/$total"
}

private fun isMemberOffline(member: GroupMember, nowMs: Long): Boolean {
    // If lastSeenLabel cannot be parsed, the member is never treated as offline.
    val seenMs = parseTimeMillis(member.lastSeenLabel) ?: return false
    // This evaluates to 5000 ms, so a member is offline once more than 5 s have passed since last
    // seen.
    val timeoutMs = 5L.coerceAtLeast(1L) * 1000L
    return nowMs - seenMs > timeoutMs
}

private fun isSameLatLng(a: LatLng, b: LatLng): Boolean {
    // 0.000001° of latitude is about 0.11 m, so only near-identical points count as the same.
    return abs(a.latitude - b.latitude) < 0.000001 && abs(a.longitude - b.longitude) < 0.000001
}
