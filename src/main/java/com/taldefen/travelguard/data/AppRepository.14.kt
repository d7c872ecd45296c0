package com.taldefen.travelguard.data

import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.TourGroup
import org.json.JSONObject

class AppRepository {
    private val groupsState = mutableStateListOf<TourGroup>()
    private val historiesState = mutableStateListOf<TourGroup>()

    private fun replaceGroupMembers(groupId: String, members: List<GroupMember>) {
        val existingGroup = findGroup(groupId)
        // Entries with both id and name blank are dropped, and duplicates by memberKey keep only
        // the first occurrence.
        val mergedMembers = existingGroup?.members.orEmpty()
            .associateBy(::memberKey)
            .let { existingByKey ->
                members
                    .filter { it.id.isNotBlank() || it.name.isNotBlank() }
                    .distinctBy(::memberKey)
                    .map { incoming ->
                        val existing = existingByKey[memberKey(incoming)]
                        // Incoming fields win; a missing coordinate or blank label keeps the
                        // previously stored value, so a partial refresh doesn't erase a member's
                        // last known position.
                        incoming.copy(
                            latitude = incoming.latitude ?: existing?.latitude,
                            longitude = incoming.longitude ?: existing?.longitude,
                            lastSeenLabel = incoming.lastSeenLabel.ifBlank { existing?.lastSeenLabel.orEmpty() },
                            distanceMeters = if (incoming.latitude != null && incoming.longitude != null) {
                                incoming.distanceMeters
                            } else {
                                existing?.distanceMeters ?: incoming.distanceMeters
                            },
                        )
                    }
            }
        // The group is patched in both lists because its id may sit in either; a list without that
        // id is rewritten unchanged.
        mutateList(groupsState) { group ->
            if (group.id != groupId) group else group.copy(
                members = mergedMembers,
                memberCount = when {
                    // A positive stored count never shrinks: stored 12 with 8 merged members stays
                    // 12, while stored 0 takes 8.
                    group.memberCount > 0 -> maxOf(group.memberCount, mergedMembers.size)
                    else -> mergedMembers.size
                },
                signedInCount = mergedMembers.count { it.signedIn },
            )
        }
        mutateList(historiesState) { group ->
            if (group.id != groupId) group else group.copy(
                members = mergedMembers,
                memberCount = when {
                    group.memberCount > 0 -> maxOf(group.memberCount, mergedMembers.size)
                    else -> mergedMembers.size
                },
                signedInCount = mergedMembers.count { it.signedIn },
            )
        }
    }

    private fun updateGroupAlertCount(groupId: String, alertCount: Int) {
        mutateList(groupsState) { group ->
            if (group.id != groupId) group else group.copy(alertCount = alertCount)
        }
        mutateList(historiesState) { group ->
            if (group.id != groupId) group else group.copy(alertCount = alertCount)
        }
    }

    private fun upsertGroup(group: TourGroup) {
        // isActive picks the list, so an existing entry in the other list is neither updated nor
        // removed.
        val target = if (group.isActive) groupsState else historiesState
        val index = target.indexOfFirst { it.id == group.id }
        if (index >= 0) {
            val existing = target[index]
            // Blank strings, non-positive numbers and an empty member list count as "not sent", so
            // the stored value is kept; groupStageSort 99 is treated the same way.
            target[index] = group.copy(
                members = if (group.members.isEmpty()) existing.members else group.members,
                safeRadiusMeters = if (group.safeRadiusMeters > 0) group.safeRadiusMeters else existing.safeRadiusMeters,
                tripStartDate = if (group.tripStartDate.isBlank()) existing.tripStartDate else group.tripStartDate,
                tripEndDate = if (group.tripEndDate.isBlank()) existing.tripEndDate else group.tripEndDate,
                dailyStartTime = if (group.dailyStartTime.isBlank()) existing.dailyStartTime else group.dailyStartTime,
                dailyEndTime = if (group.dailyEndTime.isBlank()) existing.dailyEndTime else group.dailyEndTime,
                totalLimit = if (group.totalLimit > 0) group.totalLimit else existing.totalLimit,
                note = if (group.note.isBlank()) existing.note else group.note,
                groupStage = if (group.groupStage.isBlank()) existing.groupStage else group.groupStage,
                groupStageName = if (group.groupStageName.isBlank()) existing.groupStageName else group.groupStageName,
                groupStageSort = if (group.groupStageSort == 99) existing.groupStageSort else group.groupStageSort,
            )
        } else {
            // New groups go to the front so the latest appear first.
            target.add(0, group)
        }
    }

    private fun mutateList(list: SnapshotStateList<TourGroup>, transform: (TourGroup) -> TourGroup) {
        // Writes by index keep list identity and order, so observers see element changes rather
        // than a replaced list.
        for (index in 0 until list.size) {
            list[index] = transform(list[index])
        }
    }

    // Tries a JSON payload first, then falls back to URI query parameters.
    private fun parseJoinContent(raw: String): Pair<Int, String>? {
        return runCatching {
            val json = JSONObject(raw)
            val groupId = json.optInt("groupId", 0)
            val token = json.optString("joinToken").ifBlank { json.optString("token") }
            if (groupId > 0 && token.isNotBlank()) groupId to token else null
        }.getOrNull() ?: runCatching {
            val uri = Uri.parse(raw)
            val groupId = uri.getQueryParameter("groupId")?.toIntOrNull()
                ?: uri.getQueryParameter("gid")?.toIntOrNull()
                ?: 0
            val token = uri.getQueryParameter("joinToken")
                ?: uri.getQueryParameter("token")
                ?: ""
            if (groupId > 0 && token.isNotBlank()) groupId to token else null
        }.getOrNull()
    }
}
