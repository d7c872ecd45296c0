package com.taldefen.travelguard.ui.common

/**
 * Process-wide map of stored cameras by key, kept outside any composition.
 */
internal object MapCameraMemory {
                val cameras = mutableMapOf<String, StoredCamera>()
            }

/** A map camera as stored per group: its centre and zoom. */
internal data class StoredCamera(val latitude: Double, val longitude: Double, val zoom: Float)
