package com.taldefen.travelguard.data

import com.taldefen.travelguard.model.TourGroup

/**
 * Captures the group-state fields so the update can be passed as a (TourGroup) -> TourGroup and
 * applied to each group the repository holds.
 */
private class ApplyMqttGroupStateFunction1(
    private val groupId: String,
    private val status: String,
    private val finished: Boolean,
    private val supervisionEnabled: Boolean
) : (TourGroup) -> TourGroup {
    override fun invoke(p1: TourGroup): TourGroup {
        return AppRepository.`applyMqttGroupState$update$121`(
            groupId,
            status,
            finished,
            supervisionEnabled,
            p1
        )
    }
}
