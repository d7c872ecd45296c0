package com.taldefen.travelguard.ui.common

import com.taldefen.travelguard.model.GroupMember

/**
 * Per-map render state; cameraMemoryKey defaults to "standalone" and runtimeZoom starts at 15.
 */
private class MapRenderCache {
                var gestureNotified = false
                var cameraMemoryKey = "standalone"
                var runtimeZoom = 15f
                var renderedOverlaySignature: String? = null
                val markerMembersById = mutableMapOf<String, GroupMember>()
                var lastAutoCameraSignature: String? = null

                /**
                 * Clearing the signature together with the member map makes the next render
                 * rebuild all overlays.
                 */
                fun invalidateOverlays() {
                    renderedOverlaySignature = null
                    markerMembersById.clear()
                }
            }
