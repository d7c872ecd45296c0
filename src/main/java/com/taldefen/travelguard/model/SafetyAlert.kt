/*
 * Describes one alert about a group member, with its severity level, display time label and
 * resolved flag.
 */
package com.taldefen.travelguard.model

data class SafetyAlert(
    val id: String,
    val groupId: String,
    val memberId: String,
    val memberName: String,
    val title: String,
    val message: String,
    val level: AlertLevel,
    val createdAtLabel: String,
    val resolved: Boolean,
    val type: String = ""
)
