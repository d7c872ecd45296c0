/*
 * Describes one scheduled group activity, keeping its times and status as unparsed strings.
 */
package com.taldefen.travelguard.model

data class ItineraryItem(
    val id: String,
    val groupId: String,
    val startTime: String,
    val endTime: String,
    val title: String,
    val subtitle: String,
    val location: String,
    val status: String
)
