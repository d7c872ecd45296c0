package com.taldefen.travelguard.ui.common

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.taldefen.travelguard.model.GroupMember
import com.tencent.tencentmap.mapsdk.maps.TextureMapView

/**
 * Thin accessors that read or write a state's value, so callers never touch value directly.
 */
internal fun readFloatState(state: MutableState<Float>): Float = state.value

internal fun writeFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readSelectedMember(state: MutableState<GroupMember?>): GroupMember? = state.value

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
    // Adding the observer replays events up to the owner's current state, so a view bound while
    // resumed still receives start and resume.
    owner.lifecycle.addObserver(observer)
    // On dispose the observer is removed first, so later owner events never reach a destroyed
    // view; the view is then driven through pause, stop and destroy itself.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}

/**
 * The context parameter is accepted but not read here.
 */
@Suppress("UNUSED_PARAMETER")
private fun createTouchableMapView(
    view: TextureMapView,
    renderCache: MapRenderCache,
    onUserGesture: () -> Unit,
    selectedMemberState: MutableState<GroupMember?>,
    context: Context
): TextureMapView {
    // The listener's result is what handleMapTouch returns, which decides whether the touch is
    // consumed before the map sees it.
    view.setOnTouchListener { _: View, event: MotionEvent ->
        handleMapTouch(event, renderCache) {
            // A user gesture clears the selected member before notifying the caller.
            setSelectedMember(selectedMemberState, null)
            onUserGesture()
        }
    }
    return view
}
