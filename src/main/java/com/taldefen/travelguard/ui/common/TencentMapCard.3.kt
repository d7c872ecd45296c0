package com.taldefen.travelguard.ui.common

import android.graphics.Color as AndroidColor
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldefen.travelguard.BuildConfig
import com.taldefen.travelguard.location.CurrentLocation
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions

@Composable
fun TencentMapCard(
    group: TourGroup?,
    modifier: Modifier = Modifier,
    currentLocation: CurrentLocation? = null,
    lostContactMemberIds: Set<String> = emptySet(),
    selfMemberId: String? = null,
    interactive: Boolean = true,
    autoFit: Boolean = true,
    focusRequest: MapFocusRequest? = null,
    onUserGesture: () -> Unit = {}
) {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    val hasMapKey = !isPreview && BuildConfig.TENCENT_MAP_API_KEY.isNotBlank()
    // The view is remembered with no keys, so one TextureMapView serves this composition for its
    // whole life. It stays null in preview, when the key is blank, or when construction throws;
    // the throw is logged and the fallback box is drawn instead.
    val mapView = remember {
        if (!hasMapKey) null
        else {
            runCatching { TextureMapView(context) }
                .onFailure { Log.e("TencentMap", "Failed to initialize Tencent TextureMapView.", it) }
                .getOrNull()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val renderCache = remember { MapRenderCache() }
    var selectedMember by remember { mutableStateOf<GroupMember?>(null) }
    var lastAppliedFocusRequestToken by remember { mutableStateOf<Long?>(null) }
    var trackingTarget by remember { mutableStateOf<TrackingTarget?>(null) }
    var lastAppliedTrackingToken by remember { mutableStateOf<Long?>(null) }
    var runtimeCameraKey by remember { mutableStateOf<String?>(null) }
    var currentZoom by remember { mutableStateOf(16.5f) }

    if (mapView != null) {
        // Keyed on both owner and view, so a new lifecycle owner moves the observer rather than
        // stacking a second one. onDispose also destroys the map. A view that saw ON_DESTROY and
        // is then disposed gets onDestroy twice, and runCatching absorbs any failure from that
        // second call.
        DisposableEffect(lifecycleOwner, mapView) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> runCatching { mapView.onResume() }
                        .onFailure { Log.e("TencentMap", "Failed to resume Tencent map.", it) }
                    Lifecycle.Event.ON_PAUSE -> runCatching { mapView.onPause() }
                        .onFailure { Log.e("TencentMap", "Failed to pause Tencent map.", it) }
                    Lifecycle.Event.ON_DESTROY -> runCatching { mapView.onDestroy() }
                        .onFailure { Log.e("TencentMap", "Failed to destroy Tencent map.", it) }
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                runCatching { mapView.onDestroy() }
            }
        }
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(HomeUi.mapCardHeight()),
        shape = RoundedCornerShape(36.dp),
        border = BorderStroke(1.dp, Color(0xFFE6EBF2)),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                val activeMapView = mapView

                if (activeMapView != null) {
                    // factory hands back the remembered view, so it is never recreated here.
                    // update runs on every recomposition, which is why each listener below is
                    // reassigned each time and every expensive step is guarded by a signature or
                    // token.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { activeMapView },
                        update = { view ->
                            view.setOnTouchListener { _, event ->
                                handleMapTouch(
                                    event = event,
                                    renderCache = renderCache,
                                    onUserGesture = {
                                        selectedMember = null
                                        onUserGesture()
                                    }
                                )
                            }

                            val map = view.map
                            val groupKey = group?.id?.takeIf { it.isNotBlank() } ?: "standalone"
                            renderCache.cameraMemoryKey = groupKey
                            val mapZoom = map.cameraPosition?.zoom ?: renderCache.runtimeZoom
                            renderCache.runtimeZoom = mapZoom
                            // Markers only change per zoom bucket, so skip state writes inside one bucket.
                            if (markerZoomBucket(currentZoom) != markerZoomBucket(mapZoom)) {
                                // Writing currentZoom triggers recomposition. It only changes when
                                // the bucket changes, so panning inside one bucket does not
                                // rebuild the markers.
                                currentZoom = mapZoom
                            }
                            map.setOnCameraChangeListener(
                                object : TencentMap.OnCameraChangeListener {
                                    // The same bucket check as above, for camera moves made by
                                    // gestures or by the SDK after this update pass.
                                    override fun onCameraChangeFinished(position: CameraPosition?) {
                                        position?.let {
                                            renderCache.runtimeZoom = it.zoom.toFloat()
                                            val roundedNewZoom = markerZoomBucket(it.zoom.toFloat())
                                            if (markerZoomBucket(currentZoom) != roundedNewZoom) {
                                                currentZoom = it.zoom.toFloat()
                                            }
                                        }
                                    }

                                    override fun onCameraChange(position: CameraPosition?) = Unit
                                }
                            )
                            map.uiSettings.setScaleViewEnabled(false)
                            runCatching { map.uiSettings.setZoomControlsEnabled(false) }
                            if (!autoFit && trackingTarget == null && runtimeCameraKey != groupKey) {
                                val stored = MapCameraMemory.cameras[groupKey]
                                if (stored != null) {
                                    map.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            LatLng(stored.latitude, stored.longitude),
                                            stored.zoom
                                        )
                                    )
                                    currentZoom = stored.zoom
                                    renderCache.runtimeZoom = stored.zoom
                                }
                                // This is set even when nothing was stored, so the memory is not
                                // queried again on every update for the same group.
                                runtimeCameraKey = groupKey
                            }

                            val selfLatLng = currentLocation?.let { LatLng(it.latitude, it.longitude) }
                            val validMembers = group
                                ?.members
                                ?.distinctBy { it.id.ifBlank { "name:${it.name}" } }
                                .orEmpty()
                            val memberPositions = validMembers.mapNotNull { member ->
                                val memberLatitude = member.latitude
                                val memberLongitude = member.longitude
                                if (memberLatitude != null && memberLongitude != null) {
                                    member to LatLng(memberLatitude, memberLongitude)
                                } else {
                                    null
                                }
                            }
                            val ownerPosition = memberPositions.firstOrNull { it.first.isGuide }?.second
                                ?: memberPositions.firstOrNull()?.second
                                ?: selfLatLng

                            val summaryText = buildSupervisionSummaryText(
                                group = group,
                                lostContactMemberIds = lostContactMemberIds
                            )

                            val safeRadiusPoints = if (ownerPosition != null && group != null && group.safeRadiusMeters > 0) {
                                // The exit buffer is the larger of 50 m and 35% of the safe
                                // radius. A 100 m radius gives 100 + 50 = 150 m; a 1000 m radius
                                // gives 1000 + 350 = 1350 m. This must match the outer circle
                                // drawn below, or auto-fit will crop it.
                                val bufferMeters = maxOf(50.0, group.safeRadiusMeters * 0.35)
                                buildCircleBoundsPoints(ownerPosition, group.safeRadiusMeters + bufferMeters)
                            } else {
                                emptyList()
                            }

                            val overlaySignature = buildOverlaySignature(
                                group = group,
                                selfMemberId = selfMemberId,
                                selfLatLng = selfLatLng,
                                memberPositions = memberPositions,
                                lostContactMemberIds = lostContactMemberIds,
                                zoomBucket = markerZoomBucket(currentZoom),
                                trackingTarget = trackingTarget,
                                summaryText = summaryText
                            )

                            if (renderCache.renderedOverlaySignature != overlaySignature) {
                                map.clearAllOverlays()
                                // Marker ids from the cleared overlays are dead, so the
                                // id-to-member map is emptied before new markers fill it.
                                renderCache.markerMembersById.clear()
                                map.setOnMarkerClickListener(
                                    object : TencentMap.OnMarkerClickListener {
                                        override fun onMarkerClick(marker: com.tencent.tencentmap.mapsdk.maps.model.Marker): Boolean {
                                            val markerMember = renderCache.markerMembersById[marker.id]
                                            if (markerMember != null) {
                                                selectedMember = markerMember
                                                return true
                                            }
                                            return false
                                        }
                                    }
                                )

                                // The standalone "me" pin is drawn only when no member has
                                // coordinates. Otherwise the self member's own marker stands in
                                // for it, which avoids two pins for one person.
                                if (selfLatLng != null && memberPositions.isEmpty()) {
                                    val selfState = MemberMarkerState.NORMAL
                                    // At zoom 17.5 and above, a separate name-label marker is
                                    // stacked under the pin. The anchor Y is chosen to match that
                                    // layout.
                                    val scaleLarge = currentZoom >= 17.5f
                                    map.addMarker(
                                        MarkerOptions()
                                            .position(selfLatLng)
                                            .anchor(0.5f, markerAnchorY(scaleLarge))
                                            .zIndex(30f)
                                            .icon(
                                                BitmapDescriptorFactory.fromBitmap(
                                                    buildMarkerBitmap(context, selfState, currentZoom, isMe = true, label = "我")
                                                )
                                            )
                                    )
                                    // The label is anchored at its top edge at the same point.
                                    // markerLabelTopSpacerPx pushes its text below the pin's
                                    // bitmap.
                                    if (scaleLarge) {
                                        map.addMarker(
                                            MarkerOptions()
                                                .position(selfLatLng)
                                                .anchor(0.5f, 0f)
                                                .zIndex(30.1f)
                                                .icon(
                                                    BitmapDescriptorFactory.fromBitmap(
                                                        buildMarkerNameLabelBitmap(context, "我", markerLabelTopSpacerPx(context, selfState, currentZoom, isMe = true))
                                                    )
                                                )
                                        )
                                    }
                                }

                                memberPositions.forEach { (member, position) ->
                                    val state = resolveMemberMarkerState(member, lostContactMemberIds)
                                    val memberScaleLarge = currentZoom >= 17.5f
                                    val isSelf = selfMemberId == member.id
                                    val displayLabel = if (member.name.isBlank()) {
                                        if (isSelf) "我" else "成员"
                                    } else {
                                        member.name
                                    }
                                    // zIndex decides overlap: self (30) draws over the guide (20),
                                    // the guide over abnormal members (10), and those over normal
                                    // ones (1). The summary badge at 40 sits above all of them.
                                    val priority = when {
                                        isSelf -> 30f
                                        member.isGuide -> 20f
                                        state.isAbnormal() -> 10f
                                        else -> 1f
                                    }
                                    val marker = map.addMarker(
                                        MarkerOptions()
                                            .position(position)
                                            .anchor(0.5f, markerAnchorY(memberScaleLarge))
                                            .zIndex(priority)
                                            .icon(
                                                BitmapDescriptorFactory.fromBitmap(
                                                    buildMarkerBitmap(context, state, currentZoom, isMe = isSelf, label = displayLabel)
                                                )
                                            )
                                    )
                                    // Only markers recorded here open the info card when tapped. A
                                    // tap on any other overlay returns false and falls through to
                                    // the SDK.
                                    marker?.id?.let { id -> renderCache.markerMembersById[id] = member }

                                    // The label sits 0.1 above its own pin so it is not hidden by
                                    // it, while staying below the next priority tier.
                                    if (memberScaleLarge) {
                                        val nameMarker = map.addMarker(
                                            MarkerOptions()
                                                .position(position)
                                                .anchor(0.5f, 0f)
                                                .zIndex(priority + 0.1f)
                                                .icon(
                                                    BitmapDescriptorFactory.fromBitmap(
                                                        buildMarkerNameLabelBitmap(context, displayLabel, markerLabelTopSpacerPx(context, state, currentZoom, isSelf))
                                                    )
                                                )
                                        )
                                        // The label is mapped to the same member, so tapping the
                                        // name opens the same card as tapping the pin.
                                        nameMarker?.id?.let { id -> renderCache.markerMembersById[id] = member }
                                    }
                                }

                                // The outer circle is the exit radius (safe radius plus buffer).
                                // The inner one is the plain safe radius; both share the owner
                                // centre.
                                if (ownerPosition != null && group != null && group.safeRadiusMeters > 0) {
                                    val bufferMeters = maxOf(50.0, group.safeRadiusMeters * 0.35)
                                    val exitRadius = group.safeRadiusMeters + bufferMeters
                                    map.addCircle(
                                        CircleOptions()
                                            .center(ownerPosition)
                                            .radius(exitRadius)
                                            .strokeWidth(3f)
                                            .strokeColor(AndroidColor.parseColor("#FFFF5A5A"))
                                            .fillColor(AndroidColor.parseColor("#15FF5A5A"))
                                    )
                                    map.addCircle(
                                        CircleOptions()
                                            .center(ownerPosition)
                                            .radius(group.safeRadiusMeters.toDouble())
                                            .strokeWidth(3f)
                                            .strokeColor(AndroidColor.parseColor("#FF1F6FFF"))
                                            .fillColor(AndroidColor.parseColor("#221F6FFF"))
                                    )

                                    // The summary badge is drawn only inside a drawn circle. With
                                    // no owner or no radius, the summary is not shown on the map.
                                    if (summaryText.isNotBlank()) {
                                        val countPosition = buildInnerCircleCountPosition(
                                            center = ownerPosition,
                                            radiusMeters = group.safeRadiusMeters.toDouble()
                                        )
                                        map.addMarker(
                                            MarkerOptions()
                                                .position(countPosition)
                                                .anchor(0.5f, 0.5f)
                                                .zIndex(40f)
                                                .icon(
                                                    BitmapDescriptorFactory.fromBitmap(
                                                        buildCircleCountBitmap(context, summaryText)
                                                    )
                                                )
                                        )
                                    }
                                }

                                // The line starts from the device location, or else from the self
                                // member's marker position. Nothing is drawn if either end is
                                // unknown.
                                trackingTarget?.let { tracking ->
                                    val selfTrackingAnchor = selfLatLng ?: selfMemberId?.let { id ->
                                        memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                    }?.second
                                    val targetAnchor = memberPositions.firstOrNull {
                                        matchesMemberId(it.first, tracking.memberId)
                                    }?.second
                                    if (selfTrackingAnchor != null && targetAnchor != null) {
                                        map.addPolyline(
                                            PolylineOptions()
                                                .add(selfTrackingAnchor)
                                                .add(targetAnchor)
                                                .color(AndroidColor.parseColor("#FF1F6FFF"))
                                                .width(10f)
                                        )
                                    }
                                }

                                // The signature is stored only after every overlay is added. If a
                                // draw call throws first, the next update retries the whole
                                // rebuild.
                                renderCache.renderedOverlaySignature = overlaySignature
                            }

                            if (autoFit && trackingTarget == null) {
                                val autoCameraSignature = buildAutoCameraSignature(
                                    group = group,
                                    selfLatLng = selfLatLng,
                                    memberPositions = memberPositions,
                                    ownerPosition = ownerPosition
                                )
                                // The camera moves only when the positions behind the fit change.
                                // A user's pan is not undone on every recomposition.
                                if (renderCache.lastAutoCameraSignature != autoCameraSignature) {
                                    // Fit order: the safe-radius box with 220 px padding, then all
                                    // members with 160 px, then a single member or the device
                                    // location at zoom 15.
                                    if (safeRadiusPoints.isNotEmpty()) {
                                        val bounds = LatLngBounds.Builder()
                                        safeRadiusPoints.forEach(bounds::include)
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 220))
                                    } else if (memberPositions.size >= 2) {
                                        val bounds = LatLngBounds.Builder()
                                        memberPositions.forEach { bounds.include(it.second) }
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 160))
                                    } else if (memberPositions.size == 1) {
                                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberPositions.first().second, 15f))
                                    } else if (selfLatLng != null) {
                                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 15f))
                                    }
                                    renderCache.lastAutoCameraSignature = autoCameraSignature
                                }
                            } else {
                                // Clearing the signature here means that turning autoFit back on,
                                // or ending tracking, refits even when no position has changed.
                                renderCache.lastAutoCameraSignature = null
                            }

                            if (focusRequest != null && lastAppliedFocusRequestToken != focusRequest.token) {
                                // A new focus request cancels tracking and forces an overlay
                                // redraw, so the tracking line disappears.
                                trackingTarget = null
                                lastAppliedTrackingToken = null
                                renderCache.invalidateOverlays()
                                val focusedGuideMember = memberPositions.firstOrNull {
                                    // Unlike ownerPosition, a guide here also matches by role. The
                                    // fallback is the first positioned member.
                                    it.first.isGuide || it.first.role == UserRole.GUIDE
                                } ?: memberPositions.firstOrNull()
                                val selfMemberMatch = selfMemberId?.let { id ->
                                    memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                }
                                val targetMemberMatch = focusRequest.memberId?.let { id ->
                                    memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                }
                                val requestTarget = when (focusRequest.target) {
                                    MapFocusTarget.GUIDE -> focusedGuideMember
                                    MapFocusTarget.MEMBER -> targetMemberMatch
                                    MapFocusTarget.ME -> selfMemberMatch
                                }
                                // Only ME falls back to the raw device location. GUIDE or MEMBER
                                // with no positioned match leaves the camera where it is.
                                val focusPoint = requestTarget?.second ?: when {
                                    focusRequest.target == MapFocusTarget.ME -> selfLatLng
                                    else -> null
                                }
                                if (focusPoint != null) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(focusPoint, 20f))
                                    selectedMember = requestTarget?.first
                                }
                                // The token is recorded even when no point was found, so a failed
                                // request is not retried on every update.
                                lastAppliedFocusRequestToken = focusRequest.token
                            }

                            trackingTarget?.let { tracking ->
                                val selfTrackingAnchor = selfLatLng ?: selfMemberId?.let { id ->
                                    memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                }?.second
                                val targetAnchor = memberPositions.firstOrNull {
                                    matchesMemberId(it.first, tracking.memberId)
                                }?.second
                                if (selfTrackingAnchor != null && targetAnchor != null) {
                                    if (lastAppliedTrackingToken != tracking.token) {
                                        // Bounds built from one point have no extent, so identical
                                        // anchors zoom straight in instead.
                                        if (isSameLatLng(selfTrackingAnchor, targetAnchor)) {
                                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetAnchor, 20f))
                                        } else {
                                            val trackingBounds = LatLngBounds.Builder()
                                                .include(selfTrackingAnchor)
                                                .include(targetAnchor)
                                            // A bounds move can throw if the map has not been laid
                                            // out yet. That failure is swallowed, but the token is
                                            // still recorded below.
                                            runCatching {
                                                map.moveCamera(
                                                    CameraUpdateFactory.newLatLngBounds(trackingBounds.build(), 190)
                                                )
                                            }
                                        }
                                        // Each tracking token moves the camera once. Later
                                        // position changes redraw the line but leave the camera
                                        // alone.
                                        lastAppliedTrackingToken = tracking.token
                                    }
                                }
                            }
                        }
                    )
                } else if (isPreview) {
                    // 预览：用渐变模拟地图底图，避免黑屏
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFFE8F0FB),
                                        Color(0xFFD6E3F5),
                                        Color(0xFFF2F6FC)
                                    )
                                )
                            )
                    ) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(180.dp)
                                .background(
                                    Brush.radialGradient(
                                        colors = listOf(
                                            Color(0x301F6FFF),
                                            Color.Transparent
                                        )
                                    ),
                                    shape = CircleShape
                                )
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF0B1D33)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("地图组件颜色结果呈现", color = Color(0xFF9FB4CC))
                    }
                }

                mapView?.let { activeMapView ->
                    runCatching {
                        Button(
                            onClick = {
                                runCatching {
                                    // The centre button prefers a positioned guide by flag or
                                    // role, then any positioned member, then the device location,
                                    // at zoom 15. If none exists, nothing happens.
                                    val ownerAnchor = group?.members
                                        ?.firstNotNullOfOrNull { member ->
                                            val latitude = member.latitude
                                            val longitude = member.longitude
                                            if (latitude != null && longitude != null &&
                                                (member.isGuide || member.role == UserRole.GUIDE)) {
                                                LatLng(latitude, longitude)
                                            } else null
                                        }
                                        ?: group?.members?.firstNotNullOfOrNull { member ->
                                            val latitude = member.latitude
                                            val longitude = member.longitude
                                            if (latitude != null && longitude != null) {
                                                LatLng(latitude, longitude)
                                            } else {
                                                null
                                            }
                                        }
                                        ?: currentLocation?.let { LatLng(it.latitude, it.longitude) }
                                    val centerPoint = ownerAnchor ?: currentLocation?.let { LatLng(it.latitude, it.longitude) }
                                    centerPoint?.let {
                                        activeMapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f))
                                    }
                                }.onFailure {
                                    Log.e("TencentMap", "Failed to center Tencent map.", it)
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(18.dp)
                                .size(58.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF555B62),
                                contentColor = Color.White
                            ),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.78f)),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text("定位", style = MaterialTheme.typography.titleMedium)
                        }

                        MapZoomControls(
                            onZoomIn = {
                                runCatching {
                                    // Each tap changes the zoom by 0.8. currentZoom is the
                                    // fallback when the map reports no camera position; it can
                                    // lag, because it only updates per bucket.
                                    val next = activeMapView.map.cameraPosition?.zoom?.plus(0.8f) ?: currentZoom + 0.8f
                                    activeMapView.map.moveCamera(CameraUpdateFactory.zoomTo(next))
                                }.onFailure {
                                    Log.e("TencentMap", "Failed to zoom in Tencent map.", it)
                                }
                            },
                            onZoomOut = {
                                runCatching {
                                    val next = activeMapView.map.cameraPosition?.zoom?.minus(0.8f) ?: currentZoom - 0.8f
                                    activeMapView.map.moveCamera(CameraUpdateFactory.zoomTo(next))
                                }.onFailure {
                                    Log.e("TencentMap", "Failed to zoom out Tencent map.", it)
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 8.dp, top = 80.dp)
                        )
                    }.onFailure {
                        Log.e("TencentMap", "Failed to render Tencent map controls.", it)
                    }
                }

                selectedMember?.let { member ->
                    runCatching {
                        Card(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(start = 12.dp, end = 12.dp, top = 10.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF3F3F3)),
                            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // This chip reports a user gesture without clearing the selection.
                                // Only "关闭" or a map touch closes the card.
                                Box(
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(Color(0xFF3C424A))
                                        .clickable { onUserGesture() }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("逍遥", color = Color.White, fontWeight = FontWeight.SemiBold)
                                }
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(member.name, fontWeight = FontWeight.Bold, color = Color(0xFF2B3748))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            modifier = Modifier
                                                .size(8.dp)
                                                .clip(CircleShape)
                                                .background(if (member.online) Color(0xFF34C759) else Color(0xFF98A3B4))
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            if (member.online) "正常" else "离线",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Color(0xFF647080)
                                        )
                                    }
                                }
                                Text(
                                    text = "关闭",
                                    color = Color(0xFF98A3B4),
                                    modifier = Modifier
                                        .padding(start = 8.dp)
                                        .clickable { selectedMember = null }
                                )
                            }
                        }
                    }.onFailure {
                        Log.e("TencentMap", "Failed to render Tencent map info card.", it)
                    }
                }

                // This banner appears only when the key is missing outside preview. When the key
                // is present but the view failed to build, the dark box shows with no banner.
                if (!hasMapKey && !isPreview) {
                    Card(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xF0FFFFFF)),
                        shape = RoundedCornerShape(999.dp)
                    ) {
                        Text(
                            text = "地图组件颜色结果呈现",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
