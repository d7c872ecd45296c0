package com.taldefen.travelguard.ui.common

/**
 * Process-wide map of stored cameras by key, kept outside any composition.
 */
private object MapCameraMemory {
                val cameras = mutableMapOf<String, StoredCamera>()
            }
