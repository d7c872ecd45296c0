package com.taldefen.travelguard.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import kotlin.math.roundToInt

@Composable
private fun MemberInfoLine(label: String, value: String, valueColor: Color = Color(0xFF17233A)) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.width(68.dp),
            color = Color(0xFF6F7C91),
            fontSize = 13.sp
        )
        // A blank value shows "--", and a long value is cut to one line with an ellipsis.
        Text(
            value.ifBlank { "--" },
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun handleMapTouch(
    event: MotionEvent,
    renderCache: MapRenderCache,
    onUserGesture: () -> Unit
): Boolean {
    when (event.actionMasked) {
        // Resetting on down, up and cancel lets each new gesture notify once more.
        MotionEvent.ACTION_DOWN,
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> renderCache.gestureNotified = false
        // Only the first move, second pointer or scroll after a down notifies. Clearing the auto
        // camera signature makes the next automatic framing run again instead of being skipped as
        // unchanged.
        MotionEvent.ACTION_MOVE,
        MotionEvent.ACTION_POINTER_DOWN,
        MotionEvent.ACTION_SCROLL -> if (!renderCache.gestureNotified) {
            renderCache.gestureNotified = true
            renderCache.lastAutoCameraSignature = null
            onUserGesture()
        }
    }
    // Returning false leaves the event unconsumed, so the map keeps handling the gesture; this
    // handler only observes it.
    return false
}

private fun buildOverlaySignature(
    group: TourGroup?,
    currentUserId: String?,
    selfLatLng: LatLng?,
    memberPositions: List<Pair<GroupMember, LatLng?>>,
    lostContactMemberIds: Set<String>,
    zoomBucket: Int,
    trackingTarget: TrackingTarget?,
    supervisionSummaryText: String
): String {
    return buildString {
        append("group=").append(group?.id.orEmpty())
        append("|radius=").append(group?.safeRadiusMeters ?: 0)
        append("|current=").append(currentUserId.orEmpty())
        append("|zoomBucket=").append(zoomBucket)
        // Self position counts only when no member has a position or a member is being tracked,
        // since only then does it change what is drawn.
        append("|self=").append(latLngKey(if (memberPositions.isEmpty() || trackingTarget != null) selfLatLng else null, 100_000.0))
        // Lost ids are sorted so the same set gives the same signature whatever its iteration
        // order.
        append("|lost=").append(lostContactMemberIds.sorted().joinToString(","))
        // The token is part of the key, so tracking the same member again with a new token still
        // counts as a change.
        append("|tracking=").append(trackingTarget?.memberId.orEmpty()).append(':').append(trackingTarget?.token ?: 0L)
        append("|summary=").append(supervisionSummaryText)
        // Members are sorted by id, or by name when the id is blank, so list order alone never
        // changes the signature.
        memberPositions
            .sortedBy { it.first.id.ifBlank { it.first.name } }
            .forEach { (member, latLng) ->
                append("|m=")
                    .append(member.id)
                    .append(',').append(member.name)
                    .append(',').append(latLngKey(latLng, 100_000.0))
                    .append(',').append(member.role.name)
                    .append(',').append(member.isGuide)
                    .append(',').append(member.outsideFence)
                    .append(',').append(member.batteryPercent)
            }
    }
}

/**
 * The camera key uses scale 10 000 against 100 000 for the overlay, so the camera refits only
 * after a larger move. For example latitude 31.23456 becomes 312346 here and 3123456 there.
 */
private fun buildAutoCameraSignature(
    group: TourGroup?,
    selfLatLng: LatLng?,
    memberPositions: List<Pair<GroupMember, LatLng?>>,
    ownerPosition: LatLng?
): String {
    return buildString {
        append("group=").append(group?.id.orEmpty())
        append("|radius=").append(group?.safeRadiusMeters ?: 0)
        append("|owner=").append(latLngKey(ownerPosition, 10_000.0))
        append("|self=").append(latLngKey(if (memberPositions.isEmpty()) selfLatLng else null, 10_000.0))
        append("|members=")
        memberPositions
            .sortedBy { it.first.id.ifBlank { it.first.name } }
            .joinTo(this, separator = ";") { (member, latLng) ->
                "${member.id}:${latLngKey(latLng, 10_000.0)}"
            }
    }
}

private fun latLngKey(latLng: LatLng?, scale: Double): String {
    // 坐标乘以 scale 后取整，scale 决定签名的坐标粒度。
    if (latLng == null) return "_,_"
    return "${(latLng.latitude * scale).roundToInt()},${(latLng.longitude * scale).roundToInt()}"
}

private fun matchesMemberId(member: GroupMember, alertMemberId: String): Boolean {
    // The "guide-" prefix is stripped on both sides, so "guide-7" and "7" match in either
    // direction.
    val alertSuffix = alertMemberId.removePrefix("guide-")
    val memberSuffix = member.id.removePrefix("guide-")
    return memberSuffix == alertSuffix || member.id == alertMemberId
}

/**
 * Order sets priority. Lost beats out of fence, which beats low battery, and a guide shows the
 * guide marker only when none of these apply.
 */
private fun resolveMemberMarkerState(member: GroupMember, lostContactMemberIds: Set<String>): MemberMarkerState = when {
    isMemberLostByAlert(member, lostContactMemberIds) -> MemberMarkerState.LOST
    member.outsideFence -> MemberMarkerState.OUT_OF_FENCE
    isMemberLowBattery(member) -> MemberMarkerState.LOW_BATTERY
    member.isGuide -> MemberMarkerState.GUIDE
    else -> MemberMarkerState.NORMAL
}

private fun memberStatusText(member: GroupMember, lostContactMemberIds: Set<String>): String = when {
    isMemberLostByAlert(member, lostContactMemberIds) -> "离线/失联"
    member.outsideFence -> "出圈预警"
    isMemberLowBattery(member) -> "电量低"
    else -> "正常"
}

private fun isMemberLostByAlert(member: GroupMember, lostContactMemberIds: Set<String>): Boolean {
    if (lostContactMemberIds.isEmpty()) return false
    return lostContactMemberIds.any { matchesMemberId(member, it) }
}

private fun isMemberLowBattery(member: GroupMember): Boolean {
    val threshold = 20.coerceAtLeast(1)
    // A battery of 0 is outside 1..20 and never counts as low. A battery of 0 or less is also left
    // out of the snippet.
    return member.batteryPercent in 1..threshold
}

private fun markerSnippet(member: GroupMember, state: MemberMarkerState): String {
    val status = when (state) {
        MemberMarkerState.GUIDE -> "正常"
        MemberMarkerState.NORMAL -> "正常"
        MemberMarkerState.LOW_BATTERY -> "低电"
        MemberMarkerState.OUT_OF_FENCE -> "出圈"
        MemberMarkerState.LOST -> "失联"
    }
    return buildString {
        append(status)
        append(" · 距旅长 ")
        append(member.distanceMeters)
        append(" 米")
        if (member.batteryPercent > 0) {
            append(" · 电量 ")
            append(member.batteryPercent)
            append("%")
        }
    }
}

private fun markerWithNameLabel(marker: Bitmap, name: String, context: Context): Bitmap {
    val label = shortMarkerLabel(name)
    if (label.isBlank()) return marker

    val metrics = context.resources.displayMetrics
    val density = metrics.density
    val scaledDensity = metrics.scaledDensity
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#17233A")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = 12f * scaledDensity
    }
    val horizontalPadding = (8f * density).roundToInt()
    // The label height and gap have pixel floors of 22 and 2 so they stay visible on low density
    // screens.
    val labelHeight = (24f * density).roundToInt().coerceAtLeast(22)
    val gap = (3f * density).roundToInt().coerceAtLeast(2)
    // The label is never narrower than the marker. The output width is therefore the label width,
    // and the marker is centred above it.
    val labelWidth = (labelPaint.measureText(label).roundToInt() + horizontalPadding * 2)
        .coerceAtLeast(marker.width)
    val outputWidth = labelWidth.coerceAtLeast(marker.width)
    val output = Bitmap.createBitmap(outputWidth, marker.height + gap + labelHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawBitmap(marker, (outputWidth - marker.width) / 2f, 0f, null)

    val rect = RectF(
        (outputWidth - labelWidth) / 2f,
        marker.height.toFloat() + gap,
        (outputWidth + labelWidth) / 2f,
        marker.height.toFloat() + gap + labelHeight.toFloat()
    )
    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(235, 255, 255, 255)
    }
    // A radius of 999 is larger than half the label height, so the ends become full semicircles.
    canvas.drawRoundRect(rect, 999f, 999f, backgroundPaint)
    // This baseline puts the middle of the text at the vertical centre of the label rect.
    val baseline = rect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
    canvas.drawText(label, outputWidth / 2f, baseline, labelPaint)
    return output
}
