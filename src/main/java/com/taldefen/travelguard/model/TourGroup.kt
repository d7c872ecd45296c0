/*
 * Holds one tour group's settings as an immutable value: its safe radius, trip dates, daily
 * schedule, warning and alert timings, and member list. Some fields default from others when the
 * object is built: ownerName from guideName, memberCount and signedCount from members, and status
 * from isActive.
 */
package com.taldefen.travelguard.model

/**
 * Derived defaults are computed only at construction, so two members with one signed in give
 * memberCount 2 and signedCount 1. A copy() that changes members keeps the old counts unless they
 * are passed too.
 */
data class TourGroup(
    val id: String,
    val groupCode: String,
    val name: String,
    val guideName: String,
    val ownerName: String = guideName,
    val safeRadiusMeters: Int,
    val tripStartDate: String,
    val tripEndDate: String,
    val totalLimit: Int,
    val note: String,
    val scheduleType: ScheduleType,
    val dailyStartTime: String,
    val dailyEndTime: String,
    val warnAfterSeconds: Int,
    val alertAfterSeconds: Int,
    val cooldownSeconds: Int,
    val timezoneName: String,
    val isActive: Boolean,
    val members: List<GroupMember>,
    val memberCount: Int = members.size,
    val signedCount: Int = members.count { it.signedIn },
    val alertCount: Int = 0,
    val status: String = if (isActive) "active" else "finished",
    val qrContent: String? = null,
    val groupStage: String = "",
    val groupStageName: String = "",
    val groupStageSort: Int = 99,
    val supervisionEnabled: Boolean = true,
    val guideUserId: Long? = null,
    val ownerPhone: String = "",
    val guidePhone: String = ""
)
