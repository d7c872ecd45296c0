/*
 * Immutable snapshot of one group member's identity, role, position, attendance and alert flags.
 */
package com.taldefen.travelguard.model

/**
 * Seven fields must be supplied; the rest default to false, zero, empty or null, so a member may
 * have no position.
 */
data class GroupMember(
    val id: String,
    val name: String,
    val role: UserRole,
    val distanceMeters: Int = 0,
    val signedIn: Boolean = false,
    val confirmed: Boolean = false,
    val isGuide: Boolean,
    val outsideFence: Boolean = false,
    val phone: String,
    val batteryPercent: Int,
    val lastSeenLabel: String,
    val attendanceRemark: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val alertExempt: Boolean = false,
    val signExempt: Boolean = false,
    val online: Boolean = false
)
