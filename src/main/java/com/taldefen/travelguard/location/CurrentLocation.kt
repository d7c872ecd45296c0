package com.taldefen.travelguard.location

/** A location fix as the app keeps, shows and reports it. */
data class CurrentLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String?,
    val time: Long
)
