/*
 * Shows a tour group's members on an embedded map card and keeps markers, safe-radius rings and
 * camera in step with Compose state. TencentMapCard checks privacy consent and an API key,
 * remembers one map view, and in the AndroidView update block rebuilds overlays only when a string
 * signature of group, members, zoom bucket and tracking changes. Camera moves run in a fixed order
 * on each pass: remembered camera restore, auto-fit, token-keyed focus requests, then token-keyed
 * member tracking. A shared render cache carries signatures, marker-to-member lookups and a
 * gesture flag between passes. The remaining functions draw marker bitmaps, classify member state
 * and parse time text.
 */
package com.taldefen.travelguard.ui.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taldefen.travelguard.BuildConfig
import com.taldefen.travelguard.R
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.location.CurrentLocation
import com.taldefen.travelguard.location.LocationStore
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Identifies one tracking request. The token grows with each request, so tracking the same member
 * twice still gives a new value, and the camera fits once per request.
 */
internal data class TrackingTarget(
    val token: Long,
    val memberId: String,
)

/**
 * At zoom 18.8 and above the largest marker images are used (bucket 2).
 */
private const val FULL_MARKER_ZOOM = 18.8f
/**
 * At zoom 17.5 and above, plain dots give way to drawable pins with separate name label markers
 * (bucket 1).
 */
private const val LARGE_MARKER_ZOOM = 17.5f
/**
 * Upper limit for focus-request zoom. It is also the zoom used when a request gives none.
 */
private const val MAX_FOCUS_ZOOM = 20f

/**
 * Fraction of the safe radius by which the summary count label sits south of the ring center. With
 * a 500 m radius the label sits 320 m south.
 */
private const val INNER_CIRCLE_COUNT_OFFSET_RATIO = 0.64
/**
 * Entry composable. It draws a grey placeholder of the same height until privacy consent and the
 * SDK privacy flag both succeed. focusRequest is applied once per distinct token. onUserGesture
 * fires once per drag or scroll gesture. onMapReady fires when the AndroidView factory runs.
 * onTrackingStart fires after a track request passes its checks. selfMemberId identifies the
 * user's own member entry.
 */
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
    onUserGesture: () -> Unit = {},
    onMapReady: () -> Unit = {},
    onTrackingStart: () -> Unit = {}
) {
    val context = LocalContext.current
    // In the IDE preview the consent check and map creation are skipped, and a gradient stands in
    // for the map.
    val isPreview = LocalInspectionMode.current
    // Consent is read on every recomposition, so once it is accepted the next recomposition falls
    // through to the map.
    if (!isPreview && !PrivacyConsentStore.isAccepted(context)) {
        Box(
            modifier = modifier.fillMaxWidth().height(HomeUi.mapCardHeight()).background(Color(0xFFF6F8FC)),
            contentAlignment = Alignment.Center
        ) {
            Text("请先同意隐私政策后使用地图定位功能", color = Color(0xFF6B7280), fontSize = 14.sp)
        }
        // This early return means none of the effects, state or map view below are created while
        // consent is missing.
        return
    }

    // Remembered, so the SDK privacy flag is set once per composition lifetime. Any exception from
    // the SDK becomes false and shows the failure text below.
    val tencentAgreed = remember {
        runCatching { TencentMapInitializer.setAgreePrivacy(true); true }
            .getOrDefault(false)
    }
    if (!tencentAgreed) {
        Box(
            modifier = modifier.fillMaxWidth().height(HomeUi.mapCardHeight()).background(Color(0xFFF6F8FC)),
            contentAlignment = Alignment.Center
        ) {
            Text("地图初始化失败，请重启应用后重试", color = Color(0xFF6B7280), fontSize = 14.sp)
        }
        return
    }

    // A blank key or preview mode leaves mapView null. That selects the placeholder branches and
    // hides the map controls.
    val hasMapKey = !isPreview && BuildConfig.TENCENT_MAP_API_KEY.isNotBlank()
    // Remembered once, so AndroidView reuses the same view instance across recompositions. A
    // constructor failure is logged and yields null instead of crashing the card.
    val mapView = remember {
        if (!hasMapKey) null
        else {
            runCatching { TextureMapView(context) }
                .onFailure { Log.e("TencentMap", "Failed to initialize Tencent TextureMapView.", it) }
                .getOrNull()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Mutable cache that outlives recompositions. The update block, the camera and marker
    // listeners and the touch handler all read and write it.
    val renderCache = remember { MapRenderCache() }
    // Member whose info card and popup are shown. It is cleared by map clicks, user gestures,
    // focus requests without a member, and the close actions.
    var selectedMember by remember { mutableStateOf<GroupMember?>(null) }
    // Token of the last focus request applied. A request that stays in the parameters therefore
    // does not move the camera again on every pass.
    var lastAppliedFocusRequestToken by remember { mutableStateOf<Long?>(null) }
    // Member currently tracked with a line from the user's own position, or null when nothing is
    // tracked.
    var trackingTarget by remember { mutableStateOf<TrackingTarget?>(null) }
    // Token of the tracking request already used to move the camera. When it differs from
    // trackingTarget's token, the next update pass fits the camera once.
    var lastAppliedTrackingToken by remember { mutableStateOf<Long?>(null) }
    // Group key whose remembered camera has been restored. It stops the restore from repeating on
    // each update pass.
    var runtimeCameraKey by remember { mutableStateOf<String?>(null) }
    // Zoom used to pick the marker size. It is written only when the zoom bucket changes, so it
    // can lag the real camera within a bucket. Example: starting at 16.5, a pinch to 17.2 keeps
    // 16.5, while a pinch to 17.6 stores 17.6.
    var currentZoom by remember { mutableStateOf(16.5f) }
    // When the caller passes no location, the last one held by LocationStore is used.
    val cachedCurrentLocation = currentLocation ?: LocationStore.currentLocation
    // Source of increasing tracking tokens. It is incremented before each new TrackingTarget, so
    // the first token is 1.
    var trackingTokenCounter by remember { mutableStateOf(0L) }

    // A different group id resets selection, focus and tracking bookkeeping. It also drops cached
    // overlays and the auto-fit signature, so the new group is drawn and framed from scratch.
    LaunchedEffect(group?.id) {
        selectedMember = null
        lastAppliedFocusRequestToken = null
        trackingTarget = null
        lastAppliedTrackingToken = null
        runtimeCameraKey = null
        // Asks the cache to drop its overlay bookkeeping so the next update pass redraws for the
        // new group.
        renderCache.invalidateOverlays()
        renderCache.lastAutoCameraSignature = null
    }
    // Turning auto-fit back on cancels any pending manual tracking, so the two modes never both
    // drive the camera.
    LaunchedEffect(autoFit) {
        if (autoFit) {
            trackingTarget = null
            lastAppliedTrackingToken = null
        }
    }

    // The lifecycle binding is registered only when a map view was created.
    if (mapView != null) {
        // Keyed on owner and view, so a new lifecycle owner rebinds the observer. Each forwarded
        // call is wrapped, so an SDK exception is logged instead of crashing.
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
            // On leaving composition the observer is removed and the view destroyed. A failure in
            // that destroy call is dropped without logging.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                runCatching { mapView.onDestroy() }
            }
        }
    }

    // The card height comes from HomeUi.mapCardHeight(), like both placeholders above, so the
    // layout keeps its size when the map becomes available.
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
                // Copied into a local so the null check below smart-casts for the AndroidView
                // lambdas.
                val activeMapView = mapView

                if (activeMapView != null) {
                    // The factory hands over the remembered view and wires one-time listeners.
                    // update runs after it and again on recomposition or when state it reads
                    // changes. All overlay and camera work happens in update.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = {
                            activeMapView.also { view ->
                                renderCache.resetAll()
                                // Tapping empty map clears the selected member. Marker taps go to
                                // the marker click listener, which is set each time overlays are
                                // rebuilt.
                                view.map.setOnMapClickListener { selectedMember = null }
                                // Called from the factory, right after the cache reset, not from
                                // an SDK map-loaded callback.
                                onMapReady()
                            }
                        },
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
                                currentZoom = mapZoom
                            }
                            map.setOnCameraChangeListener(
                                object : TencentMap.OnCameraChangeListener {
                                    // Runs when the camera settles. It records the zoom and stores
                                    // the camera per group key for later restore. It updates
                                    // currentZoom only across bucket boundaries, so small zoom
                                    // steps do not rebuild markers.
                                    override fun onCameraChangeFinished(position: CameraPosition?) {
                                        position?.let {
                                            renderCache.runtimeZoom = it.zoom
                                            // cameraMemoryKey is read when the callback fires, so
                                            // it refers to the group set by the latest update
                                            // pass.
                                            MapCameraMemory.cameras[renderCache.cameraMemoryKey] =
                                                StoredCamera(it.target.latitude, it.target.longitude, it.zoom)
                                            val newZoomBucket = markerZoomBucket(it.zoom)
                                            if (markerZoomBucket(currentZoom) != newZoomBucket) {
                                                currentZoom = it.zoom
                                            }
                                        }
                                    }

                                    // Intermediate camera positions are ignored; only the settled
                                    // position is recorded.
                                    override fun onCameraChange(position: CameraPosition?) = Unit
                                }
                            )
                            map.uiSettings.setScaleViewEnabled(false)
                            runCatching { map.uiSettings.setZoomControlsEnabled(false) }
                            if (!autoFit && trackingTarget == null && runtimeCameraKey != groupKey) {
                                // The restore runs only in manual mode, with no tracking, and once
                                // per group key. A group without a stored camera still marks its
                                // key as handled.
                                val stored = MapCameraMemory.cameras[groupKey]
                                if (stored != null) {
                                    map.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            LatLng(stored.latitude, stored.longitude),
                                            stored.zoom
                                        )
                                    )
                                    // Both the state and the cache take the restored zoom, so the
                                    // marker size matches the moved camera.
                                    currentZoom = stored.zoom
                                    renderCache.runtimeZoom = stored.zoom
                                }
                                runtimeCameraKey = groupKey
                            }

                            val selfLatLng = cachedCurrentLocation?.let { LatLng(it.latitude, it.longitude) }
                            val validMembers = group
                                ?.members
                                ?.distinctBy { it.id.ifBlank { "name:${it.name}" } }
                                .orEmpty()
                            val memberPositions = validMembers.mapNotNull { member ->
                                val memberLatitude = member.latitude
                                val memberLongitude = member.longitude
                                // Members missing either coordinate are left off the map, but they
                                // still count in the summary text, which reads group.members
                                // directly.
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
                                // The outer ring extends past the safe radius by 35% of it, with a
                                // minimum of 50 m. A radius of 100 gives 150 m; a radius of 400
                                // gives 540 m.
                                val bufferMeters = maxOf(50.0, group.safeRadiusMeters * 0.35)
                                // Four edge points of the outer ring. They are used only for the
                                // auto-fit bounds.
                                buildCircleBoundsPoints(ownerPosition, group.safeRadiusMeters + bufferMeters)
                            } else {
                                emptyList()
                            }

                            val overlaySignature = buildOverlaySignature(
                                group = group,
                                currentUserId = selfMemberId,
                                selfLatLng = selfLatLng,
                                memberPositions = memberPositions,
                                lostContactMemberIds = lostContactMemberIds,
                                zoomBucket = markerZoomBucket(currentZoom),
                                trackingTarget = trackingTarget,
                                supervisionSummaryText = summaryText
                            )

                            if (renderCache.renderedOverlaySignature != overlaySignature) {
                                // A signature mismatch means something visible changed, so every
                                // overlay is cleared and redrawn. The id-to-member map is cleared
                                // too, because the old marker ids no longer exist.
                                map.clearAllOverlays()
                                renderCache.markerMembersById.clear()
                                // Set again on every rebuild. It looks up the tapped marker's id
                                // in the cache.
                                map.setOnMarkerClickListener(
                                    object : TencentMap.OnMarkerClickListener {
                                        override fun onMarkerClick(marker: com.tencent.tencentmap.mapsdk.maps.model.Marker): Boolean {
                                            val markerMember = renderCache.markerMembersById[marker.id]
                                            if (markerMember != null) {
                                                selectedMember = markerMember
                                                // Returning true consumes taps on member pins and
                                                // name labels. Other markers, such as the summary
                                                // count, return false and keep the SDK's default
                                                // handling.
                                                return true
                                            }
                                            return false
                                        }
                                    }
                                )

                                // A standalone self marker is drawn only when no member has a
                                // position. Otherwise the user appears through their own member
                                // entry.
                                if (selfLatLng != null && memberPositions.isEmpty()) {
                                    val selfState = MemberMarkerState.NORMAL
                                    // At 17.5 and above the pin is a drawable image plus a
                                    // separate name label marker. Below that it is a plain dot
                                    // with no label.
                                    val scaleLarge = currentZoom >= LARGE_MARKER_ZOOM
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
                                    // The label marker shares the pin's position but is anchored
                                    // at its top edge. Its transparent top spacer pushes the text
                                    // below the pin.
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

                                // One pin per positioned member. At large zoom each pin also gets
                                // a name label marker.
                                memberPositions.forEach { (member, position) ->
                                    val state = resolveMemberMarkerState(member, lostContactMemberIds)
                                    val memberScaleLarge = currentZoom >= LARGE_MARKER_ZOOM
                                    // The user's own entry is recognised by exact id here, unlike
                                    // matchesMemberId, which the tracking code uses.
                                    val isSelf = selfMemberId == member.id
                                    // A blank name falls back to a generic member label, or to the
                                    // self label for the user's own entry.
                                    val displayLabel = if (member.name.isBlank()) {
                                        if (isSelf) "我" else "成员"
                                    } else {
                                        member.name
                                    }
                                    // Draw order: self above guide, above abnormal members, above
                                    // normal ones. Name labels sit 0.1 higher than their pin, so a
                                    // label covers its own pin but not a higher tier.
                                    val priority = when {
                                        isSelf -> 30f
                                        member.isGuide -> 20f
                                        state.isAbnormal() -> 10f
                                        else -> 1f
                                    }
                                    // The pin is anchored lower at large zoom (0.76) and at its
                                    // center for dots, through markerAnchorY.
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
                                    // addMarker can return null. In that case the pin cannot be
                                    // tapped to select the member.
                                    marker?.id?.let { id -> renderCache.markerMembersById[id] = member }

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
                                        // Label markers map to the same member, so tapping the
                                        // name opens the same popup as tapping the pin.
                                        nameMarker?.id?.let { id -> renderCache.markerMembersById[id] = member }
                                    }
                                }

                                // Same condition and buffer as safeRadiusPoints, so the auto-fit
                                // bounds match the red outer ring.
                                if (ownerPosition != null && group != null && group.safeRadiusMeters > 0) {
                                    val bufferMeters = maxOf(50.0, group.safeRadiusMeters * 0.35)
                                    val exitRadius = group.safeRadiusMeters + bufferMeters
                                    // The outer red ring is at the safe radius plus buffer. The
                                    // inner blue ring is at the safe radius and is added second.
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

                                    // The summary is blank when the group has no countable
                                    // members, and then no count label is drawn.
                                    if (summaryText.isNotBlank()) {
                                        val countPosition = buildInnerCircleCountPosition(
                                            center = ownerPosition,
                                            radiusMeters = group.safeRadiusMeters.toDouble()
                                        )
                                        // zIndex 40 places the count above every member marker,
                                        // whose highest priority is 30.1.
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

                                // The tracking line starts at the device location, or else at the
                                // user's own member entry. It is drawn only when both ends
                                // resolve.
                                trackingTarget?.let { tracking ->
                                    val selfTrackingAnchor = selfLatLng ?: selfMemberId?.let { id ->
                                        memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                    }?.second
                                    val targetAnchor = memberPositions.firstOrNull {
                                        matchesMemberId(it.first, tracking.memberId)
                                    }?.second
                                    if (selfTrackingAnchor != null && targetAnchor != null) {
                                        // A straight two-point line, 10 px wide, in the same blue
                                        // as the inner ring.
                                        map.addPolyline(
                                            PolylineOptions()
                                                .add(selfTrackingAnchor)
                                                .add(targetAnchor)
                                                .color(AndroidColor.parseColor("#FF1F6FFF"))
                                                .width(10f)
                                        )
                                    }
                                }

                                // Recorded after drawing, so later passes with the same inputs
                                // skip the rebuild.
                                renderCache.renderedOverlaySignature = overlaySignature
                            }

                            if (autoFit && trackingTarget == null) {
                                // Uses coarser coordinates than the overlay signature (about 11 m
                                // of latitude versus 1 m), so small position jitter does not
                                // re-frame the camera.
                                val autoCameraSignature = buildAutoCameraSignature(
                                    group = group,
                                    selfLatLng = selfLatLng,
                                    memberPositions = memberPositions,
                                    ownerPosition = ownerPosition
                                )
                                // The camera is re-framed only when this signature changes or was
                                // cleared, for example after a user gesture or a spell in manual
                                // mode.
                                if (renderCache.lastAutoCameraSignature != autoCameraSignature) {
                                    // Priority: the outer ring's bounds with 220 px padding, else
                                    // the bounds of all members with 160 px, else a single member
                                    // or the device at zoom 15. With nothing to show the camera
                                    // stays put, but the signature is still recorded.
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
                                // Clearing it in manual or tracking mode means that returning to
                                // auto-fit re-frames straight away.
                                renderCache.lastAutoCameraSignature = null
                            }

                            if (focusRequest != null && lastAppliedFocusRequestToken != focusRequest.token) {
                                // A new focus request cancels tracking and forces an overlay
                                // rebuild, so the tracking line disappears.
                                trackingTarget = null
                                lastAppliedTrackingToken = null
                                renderCache.invalidateOverlays()
                                // For GUIDE, takes the first positioned member flagged as guide or
                                // holding the guide role, else the first positioned member.
                                val focusedGuideMember = memberPositions.firstOrNull {
                                    it.first.isGuide || it.first.role == UserRole.GUIDE
                                } ?: memberPositions.firstOrNull()
                                val selfMemberMatch = selfMemberId?.let { id ->
                                    memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                }
                                val targetMemberMatch = focusRequest.memberId?.let { id ->
                                    memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                }
                                // Picks the target by request kind. The match is null when that
                                // member has no position or no id matches.
                                val requestTarget = when (focusRequest.target) {
                                    MapFocusTarget.GUIDE -> focusedGuideMember
                                    MapFocusTarget.MEMBER -> targetMemberMatch
                                    MapFocusTarget.ME -> selfMemberMatch
                                }
                                // Then the request's own coordinates; only ME falls back to the raw
                                // device location. Otherwise the camera stays where it is.
                                val focusPoint = requestTarget?.second ?: focusRequest.latitude?.let { latitude ->
                                    focusRequest.longitude?.let { LatLng(latitude, it) }
                                } ?: when {
                                    focusRequest.target == MapFocusTarget.ME -> selfLatLng
                                    else -> null
                                }
                                // When no point resolves the camera stays where it is, but the
                                // token is still marked applied, so the request is not retried.
                                if (focusPoint != null) {
                                    // The requested zoom, or 20 when none is given, is capped at 20;
                                    // a request for 22 moves the camera at zoom 20.
                                    val zoom = (focusRequest.requestedZoom ?: MAX_FOCUS_ZOOM).coerceAtMost(MAX_FOCUS_ZOOM)
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(focusPoint, zoom))
                                    // Selects the focused member, which opens the popup. A focus
                                    // on bare coordinates or on the device location clears the
                                    // selection.
                                    selectedMember = requestTarget?.first
                                }
                                lastAppliedFocusRequestToken = focusRequest.token
                            }

                            trackingTarget?.let { tracking ->
                                val selfTrackingAnchor = selfLatLng ?: selfMemberId?.let { id ->
                                    memberPositions.firstOrNull { matchesMemberId(it.first, id) }
                                }?.second
                                // Same anchors as the tracking line: the device location or own
                                // entry, and the tracked member's position.
                                val targetAnchor = memberPositions.firstOrNull {
                                    matchesMemberId(it.first, tracking.memberId)
                                }?.second
                                if (selfTrackingAnchor != null && targetAnchor != null) {
                                    // The camera fits once per tracking token. Later passes leave
                                    // the user free to pan while the line keeps updating.
                                    if (lastAppliedTrackingToken != tracking.token) {
                                        // Coincident points would give zero-size bounds, so the
                                        // camera centers on the target at zoom 20. Points within
                                        // 0.000001 degree count as the same.
                                        if (isSameLatLng(selfTrackingAnchor, targetAnchor)) {
                                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetAnchor, 20f))
                                        } else {
                                            val trackingBounds = LatLngBounds.Builder()
                                                .include(selfTrackingAnchor)
                                                .include(targetAnchor)
                                            // The bounds move is wrapped so an SDK error is
                                            // swallowed. The token is still marked applied
                                            // afterwards.
                                            runCatching {
                                                map.moveCamera(
                                                    CameraUpdateFactory.newLatLngBounds(trackingBounds.build(), 190)
                                                )
                                            }
                                        }
                                        // Marks this token as fitted, so later update passes leave
                                        // the camera alone until a new tracking request arrives.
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
                        // Faint radial highlight in the middle of the preview gradient.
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
                    // Outside preview, a missing map view shows this dark placeholder panel.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF0B1D33)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("地图组件颜色结果呈现", color = Color(0xFF9FB4CC))
                    }
                }

                // The center button and zoom controls appear only over a real map view. A failure
                // while composing them is logged.
                mapView?.let { activeMapView ->
                    runCatching {
                        Button(
                            onClick = {
                                runCatching {
                                    // Center target: the first member with coordinates who is a
                                    // guide by flag or role, else the first member with
                                    // coordinates, else the currentLocation parameter (not the
                                    // LocationStore fallback).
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
                                        // Centers at zoom 15, whatever the current zoom.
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
                                    // Steps 0.8 zoom levels from the live camera zoom, so 16.0
                                    // becomes 16.8. currentZoom is only a fallback and may lag
                                    // within a bucket.
                                    val next = activeMapView.map.cameraPosition?.zoom?.plus(0.8f) ?: currentZoom + 0.8f
                                    activeMapView.map.moveCamera(CameraUpdateFactory.zoomTo(next))
                                }.onFailure {
                                    Log.e("TencentMap", "Failed to zoom in Tencent map.", it)
                                }
                            },
                            onZoomOut = {
                                runCatching {
                                    // Mirror of zoom in: 16.0 becomes 15.2.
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

                // Inline info card at the top while a member is selected. It shows the stored
                // snapshot, while the popup below shows the refreshed one.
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
                                // The pill on the left calls onUserGesture and does not change the
                                // selection itself.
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
                                        // Green dot and normal text when member.online, grey and
                                        // offline text otherwise. Unlike the popup, this ignores
                                        // lost-contact alerts, fence and battery.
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
                                // Closes both this card and the popup, since both depend on
                                // selectedMember.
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

                // Refreshes the selection from the current group by non-blank id, so the popup
                // shows new battery and status values. A member with a blank id, or one no longer
                // in the group, keeps the old snapshot.
                val latestSelectedMember = selectedMember?.let { current ->
                    group?.members?.firstOrNull { member ->
                        !member.id.isNullOrBlank() && member.id == current.id
                    } ?: current
                }
                if (latestSelectedMember != null) {
                    val density = LocalDensity.current
                    val screenWidth = with(LocalConfiguration.current) { screenWidthDp.dp }
                    // The popup sits 112 dp below the top. The offset is converted to pixels
                    // because IntOffset is in pixels.
                    val offsetPx = with(density) { 112.dp.roundToPx() }

                    // Non-focusable, so it does not take input focus from the screen behind it.
                    Popup(
                        alignment = Alignment.TopCenter,
                        offset = IntOffset(0, offsetPx),
                        properties = PopupProperties(
                            focusable = false
                        )
                    ) {
                        // Status text uses the same priority as the marker state, so the popup's
                        // color keywords match the pin.
                        val statusText = memberStatusText(latestSelectedMember, lostContactMemberIds)
                        // The popup is as wide as the screen minus 32 dp, leaving 16 dp on each
                        // side when centered.
                        MemberInfoPopup(
                            member = latestSelectedMember,
                            statusText = statusText,
                            onDismiss = { selectedMember = null },
                            onCall = { phone ->
                                runCatching {
                                    // Opens the dialer with the number filled in. A missing dialer
                                    // activity is swallowed.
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
                                val selfMember = if (selfMemberId != null && group != null) {
                                    // matchesMemberId also accepts ids that differ only by the
                                    // guide- prefix.
                                    group.members?.firstOrNull { matchesMemberId(it, selfMemberId) }
                                } else {
                                    null
                                }
                                val hasMyLocation = cachedCurrentLocation != null ||
                                    (selfMember?.latitude != null && selfMember.longitude != null)
                                when {
                                    // Checks run in order, and the first failing reason is shown:
                                    // missing member id, missing target position, then missing own
                                    // position.
                                    memberId.isNullOrBlank() -> toast(context, "成员信息不完整，无法追踪")
                                    memberLat == null || memberLng == null -> toast(context, "暂无对方定位，无法追踪")
                                    !hasMyLocation -> toast(context, "暂无我的定位，无法追踪")
                                    else -> {
                                        // A new token makes the update pass fit the camera again
                                        // even when the same member is tracked twice. Clearing
                                        // lastAppliedTrackingToken below ensures the new token is
                                        // treated as unapplied.
                                        trackingTokenCounter += 1L
                                        trackingTarget = TrackingTarget(
                                            token = trackingTokenCounter,
                                            memberId = memberId
                                        )
                                        lastAppliedTrackingToken = null
                                        // Closes the popup once tracking has started.
                                        selectedMember = null
                                        onTrackingStart()
                                        toast(context, "已开启追踪")
                                    }
                                }
                            },
                            modifier = Modifier.width(screenWidth - 32.dp)
                        )
                    }
                }

                // Without a key, the placeholder panel is shown together with a small badge in the
                // bottom-left corner.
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

/**
 * Plain accessor. Reading value inside composition or a snapshot observer records the read like a
 * delegated property would.
 */
internal fun readFloatState(state: MutableState<Float>): Float = state.value

/**
 * Writing value schedules recomposition of readers, as any state write does.
 */
internal fun writeFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Returns the current selection held by the state.
 */
private fun readSelectedMember(state: MutableState<GroupMember?>): GroupMember? = state.value

/**
 * Clearing to null hides both the info card and the popup in TencentMapCard's layout.
 */
private fun setSelectedMember(state: MutableState<GroupMember?>, value: GroupMember?) {
    state.value = value
}

private fun readOptionalLong(state: MutableState<Long?>): Long? = state.value

private fun readTrackingTarget(state: MutableState<TrackingTarget?>): TrackingTarget? = state.value

private fun readLongState(state: MutableState<Long>): Long = state.value

private fun writeLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readOtherOptionalLong(state: MutableState<Long?>): Long? = state.value

private fun readOptionalString(state: MutableState<String?>): String? = state.value

// Forwards lifecycle events of the owner to the map view while the effect is active.
private fun DisposableEffectScope.bindMapLifecycle(
    owner: LifecycleOwner,
    view: TextureMapView
): DisposableEffectResult {
    // Maps each lifecycle event to the view method of the same name and ignores other events.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> view.onStart()
            Lifecycle.Event.ON_RESUME -> view.onResume()
            Lifecycle.Event.ON_PAUSE -> view.onPause()
            Lifecycle.Event.ON_STOP -> view.onStop()
            Lifecycle.Event.ON_DESTROY -> view.onDestroy()
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // On dispose the observer is removed first, so no late event reaches the view. The view is
    // then paused, stopped and destroyed in that order.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}

/**
 * Installs the shared touch handler on the given view and returns that same instance.
 */
@Suppress("UNUSED_PARAMETER")
private fun createTouchableMapView(
    view: TextureMapView,
    renderCache: MapRenderCache,
    onUserGesture: () -> Unit,
    selectedMemberState: MutableState<GroupMember?>,
    context: Context
): TextureMapView {
    // handleMapTouch returns false, so the map still receives every touch for its own panning and
    // zooming.
    view.setOnTouchListener { _: View, event: MotionEvent ->
        handleMapTouch(event, renderCache) {
            // A user gesture clears the selected member before notifying the caller.
            setSelectedMember(selectedMemberState, null)
            onUserGesture()
        }
    }
    return view
}

/**
 * Popup body for one member: an avatar initial, name, role, status, battery, last-position time,
 * phone with a dial action, and a track button. Colors follow statusText.
 */
@Composable
private fun MemberInfoPopup(
    member: GroupMember,
    statusText: String,
    onDismiss: () -> Unit,
    onCall: (String) -> Unit,
    onTrack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Trimmed once. A blank result disables both dial actions and shows -- instead.
    val phone = member.phone.trim()
    // The accent color is picked from keywords in the status text.
    val statusColor = when {
        statusText.contains("失联") || statusText.contains("离线") -> Color(0xFF7D8597)
        statusText.contains("出圈") -> Color(0xFFFF5252)
        statusText.contains("低电") -> Color(0xFFFF8A1D)
        else -> Color(0xFF18A058)
    }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.97f)),
        border = BorderStroke(1.dp, Color(0xFFE7EEF9)),
        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(statusColor.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) {
                    // First character of the name, or a fallback glyph when the name is blank.
                    Text(
                        member.name.take(1).ifBlank { "人" },
                        color = statusColor,
                        fontWeight = FontWeight.Black,
                        fontSize = 18.sp
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        member.name.ifBlank { "成员" },
                        color = Color(0xFF17233A),
                        fontWeight = FontWeight.Black,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The role line depends only on isGuide, not on member.role.
                    Text(
                        if (member.isGuide) "旅长" else "团队成员",
                        color = Color(0xFF6F7C91),
                        fontSize = 12.sp
                    )
                }
                Text(
                    "关闭",
                    color = Color(0xFF6F7C91),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }

            // Status value in the accent color chosen above.
            MemberInfoLine("状态", statusText, statusColor)
            MemberBatteryInfoLine(member.batteryPercent)
            // Last-position label shown as given; blank shows --.
            MemberInfoLine("最近定位", member.lastSeenLabel.ifBlank { "--" })

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("手机号", color = Color(0xFF6F7C91), fontSize = 13.sp, modifier = Modifier.width(68.dp))
                // A known number is shown in bold blue and is tappable, like the pill beside it. A
                // blank number shows -- and cannot be tapped.
                Text(
                    text = phone.ifBlank { "--" },
                    color = if (phone.isBlank()) Color(0xFF17233A) else Color(0xFF1F6FFF),
                    fontWeight = if (phone.isBlank()) FontWeight.Medium else FontWeight.Black,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (phone.isBlank()) Modifier else Modifier.clickable { onCall(phone) }
                        )
                )
                if (phone.isNotBlank()) {
                    Text(
                        "拨打",
                        color = Color(0xFF1F6FFF),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFFEFF5FF))
                            .clickable { onCall(phone) }
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    )
                }
            }

            // Calls onTrack; the caller decides whether tracking can start.
            OutlinedButton(
                onClick = onTrack,
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, Color(0xFFE7EEF9)),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("查看轨迹", color = Color(0xFF25303A), fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Battery level line of a member card and the battery level icon beside it.
@Composable
private fun MemberBatteryInfoLine(level: Int) {
    // A level of 0 or below counts as unknown and shows an unknown label in grey. Values above 100
    // are clamped, so 150 shows 100%. The low threshold of 20 is inclusive, matching
    // isMemberLowBattery.
    val lowLevel = 20
    val hasLevel = level > 0
    val safeLevel = level.coerceIn(0, 100)
    val batteryText = if (hasLevel) "$safeLevel%" else "未知"
    val batteryColor = when {
        !hasLevel -> Color(0xFF8A97AA)
        safeLevel <= lowLevel -> Color(0xFFFF8A1D)
        else -> Color(0xFF18A058)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "电量",
            modifier = Modifier.width(68.dp),
            color = Color(0xFF6F7C91),
            fontSize = 13.sp
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Receives the clamped level and the same color as the text, so icon and percentage
            // agree.
            BatteryLevelIcon(
                level = safeLevel,
                hasLevel = hasLevel,
                color = batteryColor
            )
            Spacer(Modifier.width(7.dp))
            Text(
                text = batteryText,
                color = batteryColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
@Composable
private fun BatteryLevelIcon(
    level: Int,
    hasLevel: Boolean,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Fraction of the inner body to fill. An unknown level draws an empty outline.
    val fillFraction = if (hasLevel) level.coerceIn(0, 100) / 100f else 0f
    // Outline and cap turn grey when the level is unknown
    val outlineColor = if (hasLevel) color else Color(0xFFB8C0CC)
    Canvas(
        modifier = modifier
            .width(28.dp)
            .height(16.dp)
    ) {
        val stroke = 1.4.dp.toPx()
        val capWidth = 4.dp.toPx()
        // The cap takes 4 dp, leaving 24 dp of the 28 dp width for the body. The body is inset 1
        // dp top and bottom to leave room for the stroke.
        val bodyWidth = size.width - capWidth
        val bodyHeight = size.height - 2.dp.toPx()
        val bodyTop = 1.dp.toPx()
        val corner = 3.5.dp.toPx()
        val fillInset = 3.dp.toPx()
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(0f, bodyTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = CornerRadius(corner, corner),
            style = Stroke(width = stroke)
        )
        // The inner width is the body width minus 3 dp insets on both sides, times the fraction:
        // 18 dp when full, 9 dp at 50%.
        val internalWidth = (bodyWidth - fillInset * 2f) * fillFraction
        // Any known positive level shows at least a 2 dp sliver. Level 5 gives 0.9 dp, which is
        // raised to 2 dp.
        val visibleFill = internalWidth.coerceAtLeast(if (hasLevel && level > 0) 2.dp.toPx() else 0f)
        if (visibleFill > 0f) {
            drawRoundRect(
                color = color.copy(alpha = 0.88f),
                topLeft = Offset(fillInset, bodyTop + fillInset),
                size = Size(visibleFill, bodyHeight - fillInset * 2f),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
        }
        // Cap: 3 by 6 dp, placed 1 dp right of the body and centered vertically.
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(bodyWidth + 1.dp.toPx(), size.height / 2f - 3.dp.toPx()),
            size = Size(3.dp.toPx(), 6.dp.toPx()),
            cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx())
        )
    }
}

/**
 * One label and value row. The 68 dp label column matches the phone and battery rows, so values
 * line up. Blank values show --.
 */
@Composable
private fun MemberInfoLine(label: String, value: String, valueColor: Color = Color(0xFF17233A)) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.width(68.dp),
            color = Color(0xFF6F7C91),
            fontSize = 13.sp
        )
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

/**
 * Touch listener body. DOWN, UP and CANCEL reset the per-gesture flag. The first MOVE,
 * second-finger DOWN or SCROLL of a gesture clears the auto-fit signature and calls onUserGesture
 * once. Returns false, so the map view still handles the event.
 */
private fun handleMapTouch(
    event: MotionEvent,
    renderCache: MapRenderCache,
    onUserGesture: () -> Unit
): Boolean {
    when (event.actionMasked) {
        MotionEvent.ACTION_DOWN,
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> renderCache.gestureNotified = false
        MotionEvent.ACTION_MOVE,
        MotionEvent.ACTION_POINTER_DOWN,
        MotionEvent.ACTION_SCROLL -> if (!renderCache.gestureNotified) {
            renderCache.gestureNotified = true
            // If auto-fit is still on at the next update pass, the cleared signature makes it
            // re-frame the camera.
            renderCache.lastAutoCameraSignature = null
            onUserGesture()
        }
    }
    return false
}

/**
 * Text key for everything drawn as overlays; equal strings mean the drawn markers, rings, labels
 * and tracking line are current. Members are sorted by id, or by name when the id is blank, so
 * list order does not matter. Lost ids are sorted too.
 */
internal fun buildOverlaySignature(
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
        // A null group and a blank group id give the same prefix.
        append("group=").append(group?.id.orEmpty())
        append("|radius=").append(group?.safeRadiusMeters ?: 0)
        append("|current=").append(currentUserId.orEmpty())
        // The bucket, not the raw zoom, goes into the key, so zooming within a bucket does not
        // redraw.
        append("|zoomBucket=").append(zoomBucket)
        // Self position counts only when it is drawn: as the standalone marker when no member has
        // a position, or as an end of the tracking line. Rounding at scale 100,000 is about 1.1 m
        // of latitude.
        append("|self=").append(latLngKey(if (memberPositions.isEmpty() || trackingTarget != null) selfLatLng else null, 100_000.0))
        append("|lost=").append(lostContactMemberIds.sorted().joinToString(","))
        // Including the token means each new tracking request redraws, even for the same member.
        append("|tracking=").append(trackingTarget?.memberId.orEmpty()).append(':').append(trackingTarget?.token ?: 0L)
        append("|summary=").append(supervisionSummaryText)
        // Each member adds the fields that affect its marker: position, role, guide flag, fence
        // flag and battery.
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
 * Key of the inputs that decide auto-fit framing. It rounds at scale 10,000, about 11 m of
 * latitude, so the camera is re-framed only on noticeable moves.
 */
internal fun buildAutoCameraSignature(
    group: TourGroup?,
    selfLatLng: LatLng?,
    memberPositions: List<Pair<GroupMember, LatLng?>>,
    ownerPosition: LatLng?
): String {
    return buildString {
        append("group=").append(group?.id.orEmpty())
        append("|radius=").append(group?.safeRadiusMeters ?: 0)
        append("|owner=").append(latLngKey(ownerPosition, 10_000.0))
        // Self counts only when no member has a position, which is the only case where auto-fit
        // centers on the device.
        append("|self=").append(latLngKey(if (memberPositions.isEmpty()) selfLatLng else null, 10_000.0))
        append("|members=")
        memberPositions
            .sortedBy { it.first.id.ifBlank { it.first.name } }
            .joinTo(this, separator = ";") { (member, latLng) ->
                "${member.id}:${latLngKey(latLng, 10_000.0)}"
            }
    }
}

/**
 * Example: latitude 31.234567 gives 3123457 at scale 100,000 and 312346 at 10,000. A null position
 * becomes a fixed placeholder, so null positions compare equal.
 */
private fun latLngKey(latLng: LatLng?, scale: Double): String {
    // 坐标乘以 scale 后取整，scale 决定签名的坐标粒度。
    if (latLng == null) return "_,_"
    return "${(latLng.latitude * scale).roundToInt()},${(latLng.longitude * scale).roundToInt()}"
}

/**
 * Ids match when equal, or when equal after removing one leading guide- prefix from either.
 * guide-42 matches 42, and 42 matches guide-42, but guide-42 does not match 43.
 */
private fun matchesMemberId(member: GroupMember, alertMemberId: String): Boolean {
    val alertSuffix = alertMemberId.removePrefix("guide-")
    val memberSuffix = member.id.removePrefix("guide-")
    return memberSuffix == alertSuffix || member.id == alertMemberId
}

/**
 * Priority: lost-contact alert, outside fence, low battery, guide, normal. A guide outside the
 * fence is therefore OUT_OF_FENCE.
 */
internal fun resolveMemberMarkerState(member: GroupMember, lostContactMemberIds: Set<String>): MemberMarkerState = when {
    isMemberLostByAlert(member, lostContactMemberIds) -> MemberMarkerState.LOST
    member.outsideFence -> MemberMarkerState.OUT_OF_FENCE
    isMemberLowBattery(member) -> MemberMarkerState.LOW_BATTERY
    member.isGuide -> MemberMarkerState.GUIDE
    else -> MemberMarkerState.NORMAL
}

/**
 * Same order as resolveMemberMarkerState, except that guides get the normal text.
 */
private fun memberStatusText(member: GroupMember, lostContactMemberIds: Set<String>): String = when {
    isMemberLostByAlert(member, lostContactMemberIds) -> "离线/失联"
    member.outsideFence -> "出圈预警"
    isMemberLowBattery(member) -> "电量低"
    else -> "正常"
}

/**
 * A member is lost when any alert id matches it through matchesMemberId. An empty set returns
 * false at once.
 */
private fun isMemberLostByAlert(member: GroupMember, lostContactMemberIds: Set<String>): Boolean {
    if (lostContactMemberIds.isEmpty()) return false
    return lostContactMemberIds.any { matchesMemberId(member, it) }
}

/**
 * Battery from 1 to 20 inclusive is low. 0 counts as unknown and is not low; 21 is not low either.
 */
private fun isMemberLowBattery(member: GroupMember): Boolean {
    // Resolves to 20.
    val threshold = 20.coerceAtLeast(1)
    return member.batteryPercent in 1..threshold
}

/**
 * One-line summary for a marker: a status word, distance to the guide in metres, and the battery
 * level when it is positive.
 */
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

/**
 * Stacks a pill-shaped name label below the marker bitmap. A blank name returns the marker
 * unchanged. The width is the larger of the text width plus padding and the marker width, and the
 * marker is centered over the pill.
 */
private fun markerWithNameLabel(marker: Bitmap, name: String, context: Context): Bitmap {
    val label = shortMarkerLabel(name)
    if (label.isBlank()) return marker

    val metrics = context.resources.displayMetrics
    val density = metrics.density
    val scaledDensity = metrics.scaledDensity
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.parseColor("#17233A")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = 12f * scaledDensity
    }
    // At density 2 this gives 16 px of side padding, a 48 px label height and a 6 px gap.
    val horizontalPadding = (8f * density).roundToInt()
    val labelHeight = (24f * density).roundToInt().coerceAtLeast(22)
    val gap = (3f * density).roundToInt().coerceAtLeast(2)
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
        color = AndroidColor.argb(235, 255, 255, 255)
    }
    // A corner radius of 999 exceeds half the height, so the pill ends are fully round.
    canvas.drawRoundRect(rect, 999f, 999f, backgroundPaint)
    // Centers the text vertically. Ascent is negative, so subtracting half of descent plus ascent
    // moves the baseline down from the center line.
    val baseline = rect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
    canvas.drawText(label, outputWidth / 2f, baseline, labelPaint)
    return output
}

/**
 * Draws a pin from shapes: a shadow ellipse at the bottom, a white triangular tail and disc, a
 * colored inner tail and disc, and a one-character glyph.
 */
private fun vectorPinMarkerBitmap(
    context: Context,
    state: MemberMarkerState,
    zoom: Float,
    isMe: Boolean = false
): Bitmap {
    val density = context.resources.displayMetrics.density
    val markerSizeDp = markerImageSizeDp(state = state, zoom = zoom, isMe = isMe)
    // Circle size is the marker size in pixels, with a minimum of 42 dp. At zoom 18 and density 2
    // a normal member gets 112 px.
    val circleSizePx = markerSizeDp.dpToPx(context).coerceAtLeast((42f * density).roundToInt())
    val width = circleSizePx
    // Height is 1.28 times the marker size, and at least the circle size plus 16 dp, which leaves
    // room for the tail.
    val height = (markerSizeDp * 1.28f * density).roundToInt().coerceAtLeast((16f * density).roundToInt() + circleSizePx)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Self uses its own purple whatever the state; other pins take their state's color.
    val markerColor = if (isMe) {
        AndroidColor.parseColor("#6C63FF")
    } else when (state) {
        MemberMarkerState.GUIDE -> AndroidColor.parseColor("#1F6FFF")
        MemberMarkerState.NORMAL -> AndroidColor.parseColor("#2DBE60")
        MemberMarkerState.LOW_BATTERY -> AndroidColor.parseColor("#FF8A1D")
        MemberMarkerState.OUT_OF_FENCE -> AndroidColor.parseColor("#FF5252")
        MemberMarkerState.LOST -> AndroidColor.parseColor("#8A97AA")
    }
    val borderColor = AndroidColor.WHITE
    val circleCX = width / 2f
    // Disc radius in the drawing below is 0.34 of circleSizePx. The tail starts just below the
    // disc center and ends 3 dp above the bottom.
    val circleCy = 4f * density + circleSizePx * 0.34f
    val tailTopY = circleCy + circleSizePx * 0.34f * 0.58f
    val tailBottomY = height - 3f * density
    val tailHalfWidth = circleSizePx * 0.34f * 0.64f

    paint.color = AndroidColor.argb(45, 0, 0, 0)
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

    val tailInnerPath = Path().apply {
        moveTo(circleCX - circleSizePx * 0.34f * 0.52f, tailTopY)
        lineTo(circleCX + circleSizePx * 0.34f * 0.52f, tailTopY)
        lineTo(circleCX, tailBottomY - 5f * density)
        close()
    }
    paint.color = markerColor
    canvas.drawPath(tailInnerPath, paint)
    canvas.drawCircle(circleCX, circleCy, circleSizePx * 0.34f, paint)

    // The glyph follows the same priority: self first, then state.
    val glyph = when {
        isMe -> "我"
        state == MemberMarkerState.GUIDE -> "导"
        state == MemberMarkerState.LOW_BATTERY -> "电"
        state == MemberMarkerState.OUT_OF_FENCE -> "出"
        state == MemberMarkerState.LOST -> "失"
        else -> "人"
    }
    paint.color = AndroidColor.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.DEFAULT_BOLD
    // Glyph text size is 92% of the disc radius.
    paint.textSize = circleSizePx * 0.34f * 0.92f
    val textBaseline = circleCy - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(glyph, circleCX, textBaseline, paint)

    return bitmap
}

/**
 * Builds the member pin image. Below zoom 17.5 it returns a dot of fixed pixel size (34 for self,
 * 28 for guide, 24 for others), not scaled by density. At 17.5 and above it loads the state
 * drawable at the dp size from markerImageSizeDp.
 */
private fun buildMarkerBitmap(
    context: Context,
    state: MemberMarkerState,
    zoom: Float,
    isMe: Boolean = false,
    label: String = ""
): Bitmap {
    val showLabel = zoom >= LARGE_MARKER_ZOOM

    if (!showLabel) {
        // Dots are blue for guide and normal members and red for abnormal ones. Self does not
        // change the dot color.
        val color = when {
            state == MemberMarkerState.GUIDE -> AndroidColor.parseColor("#2F7BFF")
            state == MemberMarkerState.NORMAL -> AndroidColor.parseColor("#2F7BFF")
            state.isAbnormal() -> AndroidColor.parseColor("#FF4D4F")
            else -> AndroidColor.parseColor("#2F7BFF")
        }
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

/**
 * One drawable per state. Self uses its state's drawable; only the size differs.
 */
private fun markerDrawableRes(state: MemberMarkerState): Int {
    return when (state) {
        MemberMarkerState.GUIDE -> R.drawable.marker_guide_blue
        MemberMarkerState.NORMAL -> R.drawable.marker_normal_green
        MemberMarkerState.LOW_BATTERY -> R.drawable.marker_low_battery_orange
        MemberMarkerState.OUT_OF_FENCE -> R.drawable.marker_out_of_fence_red
        MemberMarkerState.LOST -> R.drawable.marker_lost_gray
    }
}

/**
 * Returns the drawable rendered at the requested size. Bitmap drawables are rescaled with
 * filtering; others, such as vectors, are drawn into a new bitmap. A missing resource gives the
 * fixed-size fallback pin for the normal state.
 */
private fun drawableToBitmap(
    context: Context,
    drawableRes: Int,
    widthPx: Int,
    heightPx: Int
): Bitmap {
    val drawable = ContextCompat.getDrawable(context, drawableRes)
        ?: return fallbackLargeMarkerBitmap(MemberMarkerState.NORMAL)

    if (drawable is BitmapDrawable && drawable.bitmap != null) {
        return Bitmap.createScaledBitmap(drawable.bitmap, widthPx, heightPx, true)
    }

    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, widthPx, heightPx)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Marker size in dp by zoom tier and role, largest for self, then guide, then others. Example:
 * zoom 18.0 gives 72, 64 and 56.
 */
private fun markerImageSizeDp(
    state: MemberMarkerState,
    zoom: Float,
    isMe: Boolean = false
): Int {
    return when {
        zoom >= FULL_MARKER_ZOOM -> if (isMe) 86 else if (state == MemberMarkerState.GUIDE) 76 else 68
        zoom >= LARGE_MARKER_ZOOM -> if (isMe) 72 else if (state == MemberMarkerState.GUIDE) 64 else 56
        else -> if (isMe) 34 else if (state == MemberMarkerState.GUIDE) 28 else 24
    }
}

/**
 * Example: 56 dp at density 2.75 gives 154 px.
 */
private fun Int.dpToPx(context: Context): Int {
    return (this * context.resources.displayMetrics.density).roundToInt()
}

/**
 * Height of the transparent strip above a name label, so the text starts just below the pin. The
 * pin is anchored at 0.76 of its height, so 24% hangs below the map point. Example: 56 dp at
 * density 2 is 112 px; 24% is 26.88, rounded to 27, plus a 4 px gap gives 31 px.
 */
private fun markerLabelTopSpacerPx(context: Context, state: MemberMarkerState, zoom: Float, isMe: Boolean): Int {
    val markerSizePx = markerImageSizeDp(state = state, zoom = zoom, isMe = isMe).dpToPx(context).toFloat()
    val gap = (2f * context.resources.displayMetrics.density).roundToInt()
    return (markerSizePx * (1f - markerAnchorY(isLargeMode = true))).roundToInt() + gap
}

/**
 * Trims and cuts to six characters plus an ellipsis, so ABCDEFGH becomes ABCDEF…; six characters
 * or fewer stay whole.
 */
private fun shortMarkerLabel(label: String): String {
    val cleaned = label.trim()
    return if (cleaned.length <= 6) cleaned else cleaned.take(6) + "…"
}

/**
 * Label-only bitmap used as a separate marker anchored at its top. A blank label gives a 1x1
 * transparent bitmap, so the caller still gets an icon.
 */
private fun buildMarkerNameLabelBitmap(context: Context, label: String, topSpacerPx: Int): Bitmap {
    val text = shortMarkerLabel(label)
    if (text.isBlank()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    val metrics = context.resources.displayMetrics
    val density = metrics.density
    val scaledDensity = metrics.scaledDensity
    val safeTopSpacer = topSpacerPx.coerceAtLeast(0)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.parseColor("#17233A")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = scaledDensity * 12f
    }
    val horizontalPadding = (8f * density).roundToInt()
    val labelHeight = (24f * density).roundToInt().coerceAtLeast(22)
    // Width is at least 42 dp, so one-character labels still form a pill.
    val labelWidth = maxOf(
        (42f * density).roundToInt(),
        paint.measureText(text).roundToInt() + horizontalPadding * 2
    )
    val bitmap = Bitmap.createBitmap(labelWidth, safeTopSpacer + labelHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = RectF(0f, safeTopSpacer.toFloat(), labelWidth.toFloat(), (safeTopSpacer + labelHeight).toFloat())
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.argb(235, 255, 255, 255)
    }
    canvas.drawRoundRect(rect, 999f, 999f, bgPaint)
    // Centers the text within the pill, below the spacer, using the same ascent and descent offset
    // as the other labels.
    val textBaseline = safeTopSpacer.toFloat() + labelHeight.toFloat() / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(text, labelWidth / 2f, textBaseline, paint)
    return bitmap
}

/**
 * White disc with a colored inner disc at 72% of the radius, forming a white ring. Size is in
 * pixels: 24 gives radius 12 and an inner radius of 8.64.
 */
private fun simpleDotBitmap(color: Int, sizePx: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = AndroidColor.WHITE
    }
    val radius = sizePx / 2f
    canvas.drawCircle(radius, radius, radius, paint)
    paint.color = color
    canvas.drawCircle(radius, radius, radius * 0.72f, paint)
    return bitmap
}

/**
 * Pin drawn at fixed pixel coordinates, independent of screen density: 96x118 px, or 108x132 for
 * self. The circle center is at half the width and y 43.
 */
private fun fallbackLargeMarkerBitmap(state: MemberMarkerState, isMe: Boolean = false): Bitmap {
    val size = if (isMe) 108 else 96
    val bitmap = Bitmap.createBitmap(size, if (isMe) 132 else 118, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val centerX = size / 2f
    val color = when {
        isMe -> AndroidColor.parseColor("#6C63FF")
        state == MemberMarkerState.GUIDE -> AndroidColor.parseColor("#1F6FFF")
        state == MemberMarkerState.NORMAL -> AndroidColor.parseColor("#2DBE60")
        state == MemberMarkerState.LOW_BATTERY -> AndroidColor.parseColor("#FF8A1D")
        state == MemberMarkerState.OUT_OF_FENCE -> AndroidColor.parseColor("#FF5252")
        else -> AndroidColor.parseColor("#8A97AA")
    }

    paint.color = AndroidColor.WHITE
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

    paint.color = AndroidColor.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.textSize = 24f
    // The glyph depends only on state; isMe changes only size and color.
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

/**
 * Purple 26 px dot, in the same purple used for self elsewhere.
 */
private fun selfMarkerBitmap(): Bitmap {
    return simpleDotBitmap(AndroidColor.parseColor("#6C63FF"), 26)
}

// About 111,320 m per degree of latitude; a longitude degree shrinks with cos(latitude).
private fun buildCircleBoundsPoints(center: LatLng, radiusMeters: Double): List<LatLng> {
    // Example: 1000 m at latitude 60 gives a latDelta of about 0.00898 degree; cos is 0.5, so
    // lonDelta is about 0.01797. Near the poles the cosine is held at 0.01 to avoid dividing by
    // zero.
    val latDelta = radiusMeters / 111_320.0
    val cosLat = cos(Math.toRadians(center.latitude))
    val lonDelta = radiusMeters / (111_320.0 * if (abs(cosLat) < 0.01) 0.01 else cosLat)
    return listOf(
        LatLng(center.latitude + latDelta, center.longitude),
        LatLng(center.latitude - latDelta, center.longitude),
        LatLng(center.latitude, center.longitude + lonDelta),
        LatLng(center.latitude, center.longitude - lonDelta)
    )
}

/**
 * Point due south of the center by 64% of the radius, inside the blue ring; the longitude is
 * unchanged.
 */
private fun buildInnerCircleCountPosition(center: LatLng, radiusMeters: Double): LatLng {
    val latDelta = (radiusMeters * INNER_CIRCLE_COUNT_OFFSET_RATIO) / 111_320.0
    return LatLng(center.latitude - latDelta, center.longitude)
}

/**
 * Pill with a soft shadow for the summary count. Width is at least 58 dp and height at least 34
 * dp. An extra 3 dp margin on every side leaves room for the 1 dp shadow offset.
 */
private fun buildCircleCountBitmap(context: Context, text: String): Bitmap {
    val density = context.resources.displayMetrics.density
    val scaledDensity = context.resources.displayMetrics.scaledDensity
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.parseColor("#1F6FFF")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = 18f * scaledDensity
    }
    val horizontalPadding = (15f * density).roundToInt()
    val verticalPadding = (7f * density).roundToInt()
    val width = maxOf((58f * density).roundToInt(), paint.measureText(text).roundToInt() + horizontalPadding * 2)
    val height = (paint.textSize + verticalPadding * 2).roundToInt().coerceAtLeast((34f * density).roundToInt())
    val safePadding = (3f * density).roundToInt().coerceAtLeast(2)
    val bitmap = Bitmap.createBitmap(width + safePadding * 2, height + safePadding * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = RectF(safePadding.toFloat(), safePadding.toFloat(), (safePadding + width).toFloat(), (safePadding + height).toFloat())
    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.argb(42, 0, 0, 0)
    }
    // The shadow is the same pill shifted one density unit right and down, drawn before the fill.
    canvas.drawRoundRect(RectF(rect.left + density, rect.top + density, rect.right + density, rect.bottom + density), 999f, 999f, shadowPaint)
    canvas.drawRoundRect(rect, 999f, 999f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.argb(242, 255, 255, 255)
    })
    // A semi-transparent blue outline is drawn over the white fill.
    canvas.drawRoundRect(rect, 999f, 999f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = AndroidColor.parseColor("#881F6FFF")
    })
    val textBaseline = rect.centerY() - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(text, rect.centerX(), textBaseline, paint)
    return bitmap
}

/**
 * Counts members that resolve to GUIDE or NORMAL, over all members deduplicated like the map and
 * excluding alertExempt ones. Example: five entries, one exempt, three normal or guide gives 3/4.
 * No countable members gives an empty string.
 */
private fun buildSupervisionSummaryText(group: TourGroup?, lostContactMemberIds: Set<String>): String {
    val totalMembers = group?.members
        ?.distinctBy { it.id.ifBlank { "name:${it.name}" } }
        ?.filterNot { it.alertExempt }
        ?: emptyList()
    val total = totalMembers.size
    if (total <= 0) return ""
    val guideOrNormalCount = totalMembers.count { member ->
        when (resolveMemberMarkerState(member, lostContactMemberIds)) {
            MemberMarkerState.GUIDE,
            MemberMarkerState.NORMAL -> true
            else -> false
        }
    }
    return "$guideOrNormalCount/$total"
}

/**
 * True when the parsed last-seen time is more than 5000 ms before nowMs. Blank or unparseable text
 * counts as not offline.
 */
private fun isMemberOffline(member: GroupMember, nowMs: Long): Boolean {
    val seenMs = parseTimeMillis(member.lastSeenLabel) ?: return false
    // Resolves to 5000 ms.
    val timeoutMs = 5L.coerceAtLeast(1L) * 1000L
    return nowMs - seenMs > timeoutMs
}

/**
 * Tolerance of 0.000001 degree, about 0.11 m of latitude.
 */
private fun isSameLatLng(a: LatLng, b: LatLng): Boolean {
    return abs(a.latitude - b.latitude) < 0.000001 && abs(a.longitude - b.longitude) < 0.000001
}

// Parses a member's time text into epoch millis; returns null when no known pattern matches.
internal fun parseTimeMillis(value: String): Long? {
    val raw = value.trim()
    if (raw.isBlank()) return null
    // The just-now keyword maps to the current time.
    if (raw == "刚刚") return System.currentTimeMillis()
    val normalized = normalizeTimeText(raw)
    // Patterns are tried in order with strict parsing, and the first that parses wins. The two
    // patterns without an offset are read in the device's default time zone. Locale.CHINA fixes
    // the formatting symbols.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    return patterns.firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply {
                isLenient = false
            }.parse(normalized)?.time
        }.getOrNull()
    }
}

// Cuts fractional seconds down to milliseconds when the text ends with a zone offset.
internal fun normalizeTimeText(value: String): String {
    val text = value.trim()
    // Example: a trailing .123456+08:00 becomes .123+08:00, which the first pattern can parse.
    // Text without an offset, or with exactly three fraction digits, is unchanged.
    return text.replace(Regex("(\\.\\d{3})\\d+([+-]\\d{2}:\\d{2})$")) { match ->
        match.groupValues[1] + match.groupValues[2]
    }
}

/**
 * Large pins are anchored at 76% of their height, near the tip; dots are anchored at their center.
 */
private fun markerAnchorY(isLargeMode: Boolean): Float {
    return if (isLargeMode) 0.76f else 0.5f
}

/**
 * Bucket 0 below 17.5, 1 from 17.5, 2 from 18.8. Example: 17.0 gives 0, 18.0 gives 1, 19.0 gives
 * 2. The card rebuilds markers only when the bucket changes.
 */
internal fun markerZoomBucket(zoom: Float): Int {
    return when {
        zoom >= FULL_MARKER_ZOOM -> 2
        zoom >= LARGE_MARKER_ZOOM -> 1
        else -> 0
    }
}
