/*
 * Renders TencentMapCard in a Compose test activity under Robolectric on a 360×740 dp screen,
 * finds the TextureMapView in the window's view tree and inspects its TencentMap's markers,
 * polylines and camera. The group has a guide at 31.0,121.0, tourist t2 at target and the viewer
 * t3 with no position; here lies halfway between the guide and t2. setUp grants privacy consent
 * and clears LocationStore's current location and MapCameraMemory's stored cameras, state that
 * otherwise carries between tests.
 */
package com.taldefen.travelguard.ui.common

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.findView
import com.taldefen.travelguard.location.CurrentLocation
import com.taldefen.travelguard.location.LocationStore
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class TencentMapCardTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val target = LatLng(31.001, 121.001)
    private val here = CurrentLocation(31.0005, 121.0005, 5f, "gps", 0L)
    private val group = TourGroup(
        id = "grp", groupCode = "G", name = "团", guideName = "导", safeRadiusMeters = 300,
        tripStartDate = "", tripEndDate = "", totalLimit = 10, note = "", scheduleType = ScheduleType.ALL_DAY,
        dailyStartTime = "", dailyEndTime = "", warnAfterSeconds = 60, alertAfterSeconds = 120,
        cooldownSeconds = 60, timezoneName = "Asia/Shanghai", isActive = true,
        members = listOf(
            member("g1", "王导", UserRole.GUIDE, 31.0, 121.0),
            member("t2", "李四", UserRole.TOURIST, target.latitude, target.longitude),
            member("t3", "我自己", UserRole.TOURIST, null, null),
        ),
    )

    private fun member(id: String, name: String, role: UserRole, lat: Double?, lng: Double?) = GroupMember(
        id = id, name = name, role = role, isGuide = role == UserRole.GUIDE, phone = "13800000000",
        batteryPercent = 80, lastSeenLabel = "", latitude = lat, longitude = lng,
    )

    @Before
    fun setUp() {
        PrivacyConsentStore.accept(rule.activity)
        LocationStore.currentLocation = null
        MapCameraMemory.cameras.clear()
    }

    /**
     * Fails at once if the card did not create a map view.
     */
    private fun map(): TencentMap = findView(TextureMapView::class.java, rule.activity.window.decorView)!!.map

    private fun tapMarkerAt(position: LatLng) = rule.runOnIdle {
        val map = map()
        // Calls the map's click listener with the marker at that position directly, inside
        // runOnIdle so composition has settled.
        map.markerClickListener!!.onMarkerClick(map.markers.first { it.options.position == position })
    }

    @Test
    fun trackButtonOfPopupStartsTheTrackingLine() {
        var started = 0
        rule.setContent {
            TencentMapCard(group, currentLocation = here, selfMemberId = "t3", onTrackingStart = { started++ })
        }
        tapMarkerAt(target)
        // The marker popup offers calling and tracking.
        rule.onNodeWithText("拨打").assertExists()
        rule.onNodeWithText("查看轨迹").performClick()
        rule.waitForIdle()
        assertEquals(1, started)
        assertEquals("已开启追踪", ShadowToast.getTextOfLatestToast())
        // Once tracking starts, the track button is gone from the popup.
        rule.onNodeWithText("查看轨迹").assertDoesNotExist()
        val lines = map().polylines
        // The line runs from one's own location to the tapped member.
        assertEquals(listOf(LatLng(here.latitude, here.longitude), target), lines.single().options.points)
    }

    @Test
    fun trackWithoutOwnLocationDrawsNothing() {
        var started = 0
        // No currentLocation is passed, so there is nothing to start a line from.
        rule.setContent { TencentMapCard(group, selfMemberId = "t3", onTrackingStart = { started++ }) }
        tapMarkerAt(target)
        rule.onNodeWithText("查看轨迹").performClick()
        rule.waitForIdle()
        assertEquals("暂无我的定位，无法追踪", ShadowToast.getTextOfLatestToast())
        assertEquals(0, started)
        assertTrue(map().polylines.isEmpty())
        // Tracking did not start, so the track button stays.
        rule.onNodeWithText("查看轨迹").assertExists()
    }

    @Test
    fun focusOnAMemberWithoutPositionUsesTheRequestCoordinatesAtTheCappedZoomAndIsRemembered() {
        // t3 has no coordinates, so the camera must fall back to the request's own latitude and
        // longitude.
        val request = MapFocusRequest(1, MapFocusTarget.MEMBER, "t3", latitude = 31.2, longitude = 121.2, requestedZoom = 22f)
        rule.setContent { TencentMapCard(group, currentLocation = here, focusRequest = request) }
        rule.waitForIdle()
        assertEquals(LatLng(31.2, 121.2), map().cameraPosition!!.target)
        // The requested zoom of 22 is capped at 20.
        assertEquals(20f, map().cameraPosition!!.zoom)
        // The camera it ends on is stored under the group's id.
        assertEquals(StoredCamera(31.2, 121.2, 20f), MapCameraMemory.cameras["grp"])
    }

    @Test
    fun storedCameraIsRestoredWhenNotAutoFitting() {
        MapCameraMemory.cameras["grp"] = StoredCamera(31.5, 121.5, 14f)
        // With autoFit off, the stored camera is used in place of fitting the members.
        rule.setContent { TencentMapCard(group, currentLocation = here, autoFit = false) }
        rule.waitForIdle()
        assertEquals(LatLng(31.5, 121.5), map().cameraPosition!!.target)
        assertEquals(14f, map().cameraPosition!!.zoom)
    }

    @Test
    fun noMapWithoutPrivacyConsent() {
        PrivacyConsentStore.clear(rule.activity)
        rule.setContent { TencentMapCard(group) }
        rule.onNodeWithText("请先同意隐私政策后使用地图定位功能").assertExists()
        // Without consent only the notice is shown and no map view is created.
        assertNull(findView(TextureMapView::class.java, rule.activity.window.decorView))
    }
}
