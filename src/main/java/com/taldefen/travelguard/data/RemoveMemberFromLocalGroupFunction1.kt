package com.taldefen.travelguard.data

import com.taldefen.travelguard.model.TourGroup

/**
 * Captures which member to drop so the removal can be passed as a (TourGroup) -> TourGroup over
 * the repository's groups.
 */
private class RemoveMemberFromLocalGroupFunction1(
    private val groupId: String,
    private val targetUserId: String
) : (TourGroup) -> TourGroup {
    override fun invoke(p1: TourGroup): TourGroup {
        return AppRepository.`removeMemberFromLocalGroup$update`(
            groupId,
            targetUserId,
            p1
        )
    }
}
