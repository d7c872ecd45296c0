/*
 * One map focus request: a token, a target, and optional member id, coordinates and zoom.
 */
package com.taldefen.travelguard.ui.common

data class MapFocusRequest(
    val token: Long,
    val target: MapFocusTarget,
    val memberId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val requestedZoom: Float? = null,
)
