package com.taldefen.travelguard.data

import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole

import org.json.JSONObject

/**
 * Captures one location message's fields so the member-list update can be passed as a (TourGroup)
 * -> TourGroup; battery may be null when the message carries none.
 */
private class ApplyMqttLocationFunction2(
    private val groupId: String,
    private val userId: String,
    private val name: String,
    private val role: UserRole,
    private val isGuide: Boolean,
    private val json: JSONObject,
    private val battery: Int?,
    private val lastSeenLabel: String,
    private val lat: Double,
    private val lng: Double
) : (TourGroup) -> TourGroup {
    override fun invoke(p1: TourGroup): TourGroup {
        return AppRepository.`applyMqttLocation$updateMemberList`(
            groupId,
            userId,
            name,
            role,
            isGuide,
            json,
            battery,
            lastSeenLabel,
            lat,
            lng,
            p1
        )
    }
}
