/*
 * Checks the map card's pure rules on the plain JUnit runner: how a member's marker state is
 * ranked, how time text is normalised and parsed, and the two signatures that decide when overlays
 * are redrawn and when the camera refits. The member helper builds a GroupMember whose longitude
 * is set only when a latitude is, and overlay feeds fixed zoom, tracking and summary values into
 * buildOverlaySignature so each case varies one input.
 */
package com.taldefen.travelguard.ui.common

import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.UserRole
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapCardRulesTest {
    /**
     * The longitude follows the latitude, so lat = null gives a member with no position at all.
     */
    private fun member(
        id: String,
        battery: Int = 80,
        outside: Boolean = false,
        guide: Boolean = false,
        lat: Double? = 31.23456,
    ) = GroupMember(
        id = id, name = "n$id", role = if (guide) UserRole.GUIDE else UserRole.TOURIST, isGuide = guide,
        outsideFence = outside, phone = "", batteryPercent = battery, lastSeenLabel = "",
        latitude = lat, longitude = lat?.let { 121.0 },
    )

    @Test
    fun markerStateFollowsLostThenFenceThenBatteryThenGuide() {
        val lost = setOf("guide-7")
        // Ids match with or without the "guide-" prefix, in either direction, and being lost
        // outranks leaving the fence and low battery.
        assertEquals(MemberMarkerState.LOST, resolveMemberMarkerState(member("7", battery = 5, outside = true), lost))
        assertEquals(MemberMarkerState.LOST, resolveMemberMarkerState(member("guide-7", guide = true), setOf("7")))
        // Outside the fence outranks a 5% battery.
        assertEquals(MemberMarkerState.OUT_OF_FENCE, resolveMemberMarkerState(member("8", battery = 5, outside = true), lost))
        assertEquals(MemberMarkerState.LOW_BATTERY, resolveMemberMarkerState(member("8", battery = 20), lost))
        // Low battery outranks being the guide.
        assertEquals(MemberMarkerState.LOW_BATTERY, resolveMemberMarkerState(member("1", battery = 10, guide = true), lost))
        assertEquals(MemberMarkerState.GUIDE, resolveMemberMarkerState(member("1", guide = true), lost))
        // 0 is an unknown level and 21 is above the threshold: neither is low.
        assertEquals(MemberMarkerState.NORMAL, resolveMemberMarkerState(member("8", battery = 0), lost))
        assertEquals(MemberMarkerState.NORMAL, resolveMemberMarkerState(member("8", battery = 21), emptySet()))
        // Only GUIDE of these two counts as normal.
        assertTrue(MemberMarkerState.LOST.isAbnormal() && !MemberMarkerState.GUIDE.isAbnormal())
    }

    @Test
    fun timeTextParsesZonedFractionsAndRejectsBadText() {
        // With an offset, surrounding spaces are trimmed and the fraction is cut to three digits;
        // without an offset the text is kept as it is.
        assertEquals("2024-05-01T12:00:00.123+08:00", normalizeTimeText(" 2024-05-01T12:00:00.1234567+08:00 "))
        assertEquals("2024-05-01T12:00:00.1234567", normalizeTimeText("2024-05-01T12:00:00.1234567"))
        val expected = 1714536000123L // 2024-05-01T04:00:00.123Z
        assertEquals(expected, parseTimeMillis("2024-05-01T12:00:00.1234567+08:00"))
        // Without the fraction the time is exactly 123 ms earlier.
        assertEquals(expected - 123, parseTimeMillis("2024-05-01T12:00:00+08:00"))
        val now = System.currentTimeMillis()
        // "刚刚" parses as the current time, so it is at least the time taken just before.
        assertTrue(parseTimeMillis("刚刚")!! >= now)
        assertNull(parseTimeMillis("  "))
        // Month 13 gives null rather than rolling into the next year.
        assertNull(parseTimeMillis("2024-13-01 12:00:00"))
        assertNull(parseTimeMillis("yesterday"))
    }

    private fun overlay(
        members: List<GroupMember>,
        self: LatLng? = LatLng(30.0, 120.0),
        lost: Set<String> = emptySet(),
        tracking: TrackingTarget? = null,
    ) = buildOverlaySignature(
        group = null, currentUserId = "1", selfLatLng = self,
        memberPositions = members.map { it to LatLng(it.latitude!!, it.longitude!!) },
        lostContactMemberIds = lost, zoomBucket = 0, trackingTarget = tracking, supervisionSummaryText = "1/2",
    )

    @Test
    fun overlaySignatureChangesOnlyWithWhatIsDrawn() {
        val a = member("1")
        val b = member("2", lat = 31.3)
        val base = overlay(listOf(a, b), lost = setOf("1", "2"))
        // The order of members and of lost ids does not change the signature.
        assertEquals(base, overlay(listOf(b, a), lost = setOf("2", "1")))
        // Own position is drawn only without member positions or while tracking.
        assertEquals(base, overlay(listOf(a, b), self = LatLng(30.5, 120.5), lost = setOf("1", "2")))
        val tracking = overlay(listOf(a, b), tracking = TrackingTarget(1, "2"))
        // While tracking, a move of one's own position does change the signature.
        assertNotEquals(tracking, overlay(listOf(a, b), self = LatLng(30.5, 120.5), tracking = TrackingTarget(1, "2")))
        assertNotEquals(tracking, overlay(listOf(a, b), tracking = TrackingTarget(2, "2")))
        // Dropping member 2's battery to 10% changes its marker, so the signature changes too.
        assertNotEquals(base, overlay(listOf(a, member("2", battery = 10, lat = 31.3)), lost = setOf("1", "2")))
    }

    @Test
    fun autoFitRefitsOnlyAfterLargerMoves() {
        fun camera(lat: Double) = buildAutoCameraSignature(
            group = null, selfLatLng = null,
            memberPositions = listOf(member("1") to LatLng(lat, 121.0)), ownerPosition = LatLng(lat, 121.0),
        )
        fun drawn(lat: Double) = overlay(listOf(member("1", lat = lat)))
        // About one metre: markers are redrawn, the camera stays.
        assertEquals(camera(31.23456), camera(31.23457))
        assertNotEquals(drawn(31.23456), drawn(31.23457))
        // 31.2355 minus 31.23456 is 0.00094 degrees, about 104 m, which is enough to refit the
        // camera.
        assertNotEquals(camera(31.23456), camera(31.2355))
    }
}
