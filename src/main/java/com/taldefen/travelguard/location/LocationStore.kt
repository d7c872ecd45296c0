/*
 * Holds the latest location and the last error message as Compose state, so composables that read
 * these properties recompose whenever the tracker writes them. It is a process-wide singleton held
 * only in memory.
 */
package com.taldefen.travelguard.location

import androidx.compose.runtime.mutableStateOf

object LocationStore {

    private val currentLocationState = mutableStateOf<CurrentLocation?>(null)
    private val lastErrorState = mutableStateOf<String?>(null)

    var currentLocation: CurrentLocation?
        get() = currentLocationState.value
        set(value) {
            currentLocationState.value = value
        }

    var lastError: String?
        get() = lastErrorState.value
        set(value) {
            lastErrorState.value = value
        }
}
