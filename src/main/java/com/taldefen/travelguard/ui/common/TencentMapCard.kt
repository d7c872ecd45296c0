package com.taldefen.travelguard.ui.common

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.location.LocationStore
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.Circle
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.Polyline

private class MapRenderCache {
    val markerCache = mutableMapOf<String, Marker>()
    val polylineCache = mutableMapOf<String, Polyline>()
    val offLimitCircleCache = mutableMapOf<String, Circle>()
    var boundaryPolylineCache: Polyline? = null
    var lastOffLimitCircleSignature: Pair<Double, Double>? = null
    var lastAutoCameraSignature: String? = null

    /**
     * Removes every overlay from the map before clearing its map, so no marker, polyline or circle
     * is left drawn without a cache entry that could remove it later.
     */
    fun resetAll() {
        markerCache.values.forEach(Marker::remove)
        markerCache.clear()
        polylineCache.values.forEach(Polyline::remove)
        polylineCache.clear()
        offLimitCircleCache.values.forEach(Circle::remove)
        offLimitCircleCache.clear()
        boundaryPolylineCache?.remove()
        boundaryPolylineCache = null
        lastOffLimitCircleSignature = null
        lastAutoCameraSignature = null
    }

    /**
     * Same as resetAll but keeps lastAutoCameraSignature, so a caller that only needs overlays
     * redrawn does not also lose the camera signature.
     */
    fun invalidateOverlays() {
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

data class MapFocusRequest(
    val memberId: String?,
    val latitude: Double,
    val longitude: Double,
    val token: Long,
    val requestedZoom: Float? = null,
)

private data class TrackingTarget(
    val token: Long,
    val memberId: String,
)

private const val FULL_MARKER_ZOOM = 18.8f
private const val LARGE_MARKER_ZOOM = 17.5f
private const val MAX_FOCUS_ZOOM = 20f

private const val INNER_CIRCLE_COUNT_OFFSET_RATIO = 0.64
@Composable
fun TencentMapCard(
    group: TourGroup?,
    currentUserId: String? = null,
    modifier: Modifier = Modifier,
    autoFollow: Boolean = true,
    request: MapFocusRequest? = null,
    lostContactMemberIds: Set<String> = emptySet(),
    onMapReady: () -> Unit = {},
    onTrackingStart: () -> Unit = {}
) {
    val context = LocalContext.current
    // Without the app's own privacy consent no map view is created at all, and the SDK privacy
    // flag is not set.
    if (!PrivacyConsentStore.isAccepted(context)) {
        Box(
            modifier = modifier.fillMaxSize().background(Color(0xFFF6F8FC)),
            contentAlignment = Alignment.Center
        ) {
            Text("请先同意隐私政策后使用地图定位功能", color = Color(0xFF6B7280), fontSize = 14.sp)
        }
        return
    }

    val tencentAgreed = remember {
        // The map SDK privacy flag is set once per composition; a throw is caught and shown as an
        // init failure instead of crashing the screen.
        runCatching { TencentMapInitializer.setAgreePrivacy(true); true }
            .getOrDefault(false)
    }
    if (!tencentAgreed) {
        Box(
            modifier = modifier.fillMaxSize().background(Color(0xFFF6F8FC)),
            contentAlignment = Alignment.Center
        ) {
            Text("地图初始化失败，请重启应用后重试", color = Color(0xFF6B7280), fontSize = 14.sp)
        }
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val mapView = remember { TextureMapView(context) }
    // Read once per composition; onTrack uses this captured value, not a fresh read at tap time.
    val cachedCurrentLocation = LocationStore.currentLocation
    var currentZoom by remember { mutableStateOf(15f) }
    var selectedMemberId by remember { mutableStateOf<GroupMember?>(null) }
    var handledFocusToken by remember { mutableStateOf<Long?>(null) }
    var pendingTrackingTarget by remember { mutableStateOf<TrackingTarget?>(null) }
    var trackingTokenCounter by remember { mutableStateOf(0L) }
    var handledTrackingToken by remember { mutableStateOf<Long?>(null) }
    var restoredCameraKey by remember { mutableStateOf<String?>(null) }
    val renderCache = remember { MapRenderCache() }

    // Keyed on the group id: switching groups drops the selection, pending focus and tracking
    // tokens and all drawn overlays, so nothing from the previous group stays on the map. The
    // auto-camera signature is cleared too, unlike in invalidateOverlays.
    LaunchedEffect(group?.id) {
        selectedMemberId = null
        handledFocusToken = null
        pendingTrackingTarget = null
        handledTrackingToken = null
        restoredCameraKey = null
        renderCache.invalidateOverlays()
        renderCache.lastAutoCameraSignature = null
    }
    // Turning auto-follow back on cancels any pending manual tracking, so the two modes never both
    // drive the camera.
    LaunchedEffect(autoFollow) {
        if (autoFollow) {
            pendingTrackingTarget = null
            handledTrackingToken = null
        }
    }

    // Forwards the host lifecycle to the map view.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                mapView.also { view ->
                    renderCache.resetAll()
                    view.map.setOnMapClickListener { selectedMemberId = null }
                    onMapReady()
                }
            },
            update = { view ->
                val map = view.map
                // Moves the camera once per focus request token.
                if (request != null && handledFocusToken != request.token) {
                    // The token is recorded before the camera moves, so a request is applied only
                    // once even when update runs again on recomposition with the same request.
                    handledFocusToken = request.token
                    // The requested zoom, or the current one when none is given, is capped at 20;
                    // a request for 22 moves the camera at zoom 20.
                    val zoom = (request.requestedZoom ?: currentZoom).coerceAtMost(MAX_FOCUS_ZOOM)
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(request.latitude, request.longitude), zoom)
                    )
                }
            }
        )

        val selectedMember = selectedMemberId
        // The popup shows the member's latest entry from the group, matched by a non-blank id; if
        // the member is gone or has no id, the stored copy is shown instead.
        val latestSelectedMember = selectedMember?.let { current ->
            group?.members?.firstOrNull { member ->
                !member.id.isNullOrBlank() && member.id == current.id
            } ?: current
        }
        if (latestSelectedMember != null) {
            val density = LocalDensity.current
            val mapWidth = with(LocalConfiguration.current) { screenWidthDp.dp }
            // The popup is placed 112dp below the top of the window and is not focusable, so the
            // map under it keeps getting touches.
            val offsetPx = with(density) { 112.dp.roundToPx() }

            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, offsetPx),
                properties = PopupProperties(
                    focusable = false
                )
            ) {
                val statusText = memberStatusText(latestSelectedMember, lostContactMemberIds)
                MemberInfoPopup(
                    member = latestSelectedMember,
                    statusText = statusText,
                    onDismiss = { selectedMemberId = null },
                    onCall = { phone ->
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                            )
                        }
                    },
                    onTrack = {
                        val memberId = latestSelectedMember.id
                        val memberLat = latestSelectedMember.latitude
                        val memberLng = latestSelectedMember.longitude
                        // Own position comes from the location store or, failing that, from the own group entry.
                        val selfMember = if (currentUserId != null && group != null) {
                            group.members?.firstOrNull { matchesMemberId(it, currentUserId) }
                        } else {
                            null
                        }
                        val hasMyLocation = cachedCurrentLocation != null ||
                            (selfMember?.latitude != null && selfMember.longitude != null)
                        when {
                            memberId.isNullOrBlank() -> toast(context, "成员信息不完整，无法追踪")
                            memberLat == null || memberLng == null -> toast(context, "暂无对方定位，无法追踪")
                            !hasMyLocation -> toast(context, "暂无我的定位，无法追踪")
                            else -> {
                                // Each tracking start gets a new, increasing token, so tapping
                                // track for the same member again still counts as a new request.
                                trackingTokenCounter += 1L
                                pendingTrackingTarget = TrackingTarget(
                                    token = trackingTokenCounter,
                                    memberId = memberId
                                )
                                // Clearing the handled token lets the new target be picked up even
                                // if an earlier token had already been handled.
                                handledTrackingToken = null
                                selectedMemberId = null
                                onTrackingStart()
                                toast(context, "已开启追踪")
                            }
                        }
                    },
                    modifier = Modifier.width(mapWidth - 32.dp)
                )
            }
        }
    }

}
