/*
 * Immutable record of a group's settings, with dates and daily times kept as unparsed strings, the
 * radius as whole meters and each timing threshold as whole seconds.
 */
package com.taldefen.travelguard.model

data class GroupDraft(
    val groupName: String,
    val tripStartDate: String,
    val tripEndDate: String,
    val memberLimit: Int,
    val note: String,
    val scheduleType: ScheduleType,
    val dailyStartTime: String,
    val dailyEndTime: String,
    val radiusMeters: Int,
    val warnAfterSeconds: Int,
    val alertAfterSeconds: Int,
    val cooldownSeconds: Int
)
