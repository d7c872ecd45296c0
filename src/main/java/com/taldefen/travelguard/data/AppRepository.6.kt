package com.taldefen.travelguard.data

import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.GroupDraft
import com.taldefen.travelguard.model.GroupQrInfo
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.TourGroup
import org.json.JSONObject

class AppRepository(
    private val apiClient: ApiClient,
    private val authStorage: AuthStorage
) {

    private val loadedRealtimeBundleGroupIds = mutableSetOf<String>()

    // Loads the full bundle the first time a group is seen; afterwards only resubscribes.
    suspend fun ensureGroupRealtimeBundle(groupId: String) {
        if (groupId.isBlank()) return
        // Set.add returns true only the first time a groupId is recorded, so the full bundle loads
        // once and later calls only resubscribe.
        if (loadedRealtimeBundleGroupIds.add(groupId)) {
            loadGroupRealtimeBundle(groupId)
        } else {
            subscribeGroupRealtime(groupId)
        }
    }

    suspend fun loadGroupRealtimeBundle(groupId: String) {
        // Recorded here too, so a direct call also makes later ensureGroupRealtimeBundle calls
        // only resubscribe. The id stays recorded even if a load below throws, so a failed bundle
        // is not retried through ensureGroupRealtimeBundle.
        loadedRealtimeBundleGroupIds.add(groupId)
        extrasLoading = true
        // The finally block clears extrasLoading even when a load throws, so the loading flag
        // cannot stay stuck on. A failure stops the loads after it.
        try {
            subscribeGroupRealtime(groupId)
            loadMemberLocations(groupId)
            loadAlerts(groupId)
            loadItinerary(groupId)
            loadHealthReports(groupId)
            loadLectureContent(groupId)
        } finally {
            extrasLoading = false
        }
    }

    suspend fun createGroup(draft: GroupDraft): TourGroup {
        val userId = checkNotNull(session) { "未登录" }.userId
        val displayName = session?.displayName ?: ""
        val body = JSONObject()
            .put("guideUserId", userId)
            .put("creatorUserId", userId)
            .put("ownerUserId", userId)
            .put("groupName", draft.groupName)
            .put("tripStartDate", draft.tripStartDate)
            .put("tripEndDate", draft.tripEndDate)
            .put("memberLimit", draft.memberLimit)
            .put("note", draft.note)
            .put("scheduleType", if (draft.scheduleType == ScheduleType.ALL_DAY) "all_day" else "daily_window")
            .put("dailyStartTime", if (draft.scheduleType == ScheduleType.ALL_DAY) JSONObject.NULL else draft.dailyStartTime)
            .put("dailyEndTime", if (draft.scheduleType == ScheduleType.ALL_DAY) JSONObject.NULL else draft.dailyEndTime)
            .put("radiusM", draft.radiusMeters)
            .put("warnAfterSeconds", draft.warnAfterSeconds)
            .put("alertAfterSeconds", draft.alertAfterSeconds)
            .put("cooldownSeconds", draft.cooldownSeconds)
            .put("timezoneName", "Asia/Shanghai")

        // Tries each path in order and uses the first successful response; requireSuccess then
        // throws with the given message if that response is not a success.
        val json = requireSuccess(
            firstSuccessfulPost(
                paths = listOf("/api/guide/groups", "/api/groups", "/api/groups/create", "/api/creator/groups"),
                body = body
            ),
            "创建团队失败"
        )
        val data = optObject(json, "data") ?: JSONObject()
        // If the response has neither "id" nor "groupId", the current epoch millis becomes the
        // local id, so the group is still upserted and selected.
        val createdId = data.opt("id")?.toString() ?: data.opt("groupId")?.toString() ?: System.currentTimeMillis().toString()
        // Schedule and threshold fields come from the draft, not the response. Names fall back to
        // the draft or the session display name when the server leaves them blank.
        val created = TourGroup(
            id = createdId,
            code = data.optString("groupNo").ifBlank { data.optString("groupCode") },
            name = data.optString("groupName").ifBlank { draft.groupName },
            guideName = data.optString("guideName").ifBlank { displayName },
            ownerName = data.optString("ownerName").ifBlank { data.optString("creatorName") }.ifBlank { displayName },
            radiusMeters = draft.radiusMeters,
            tripStartDate = draft.tripStartDate,
            tripEndDate = draft.tripEndDate,
            memberLimit = draft.memberLimit,
            note = draft.note,
            scheduleType = draft.scheduleType,
            dailyStartTime = draft.dailyStartTime,
            dailyEndTime = draft.dailyEndTime,
            warnAfterSeconds = draft.warnAfterSeconds,
            alertAfterSeconds = draft.alertAfterSeconds,
            cooldownSeconds = draft.cooldownSeconds,
            "Asia/Shanghai",
            true,
            emptyList(),
            0,
            0,
            status = "draft"
        )
        upsertGroup(created)
        selectedGuideGroupId = created.id
        // Only fills the tourist group when none is set, so an existing tourist group is kept.
        if (touristGroupId == null) touristGroupId = created.id
        // Persists the new group as the active one.
        authStorage.saveActiveGroup(created.id, true)
        return created
    }

    suspend fun updateGroup(groupId: String, draft: GroupDraft) {
        val userId = checkNotNull(session) { "未登录" }.userId
        val body = JSONObject()
            .put("guideUserId", userId)
            .put("creatorUserId", userId)
            .put("ownerUserId", userId)
            .put("groupName", draft.groupName)
            .put("tripStartDate", draft.tripStartDate)
            .put("tripEndDate", draft.tripEndDate)
            .put("memberLimit", draft.memberLimit)
            .put("note", draft.note)
            .put("scheduleType", if (draft.scheduleType == ScheduleType.ALL_DAY) "all_day" else "daily_window")
            .put("dailyStartTime", if (draft.scheduleType == ScheduleType.ALL_DAY) JSONObject.NULL else draft.dailyStartTime)
            .put("dailyEndTime", if (draft.scheduleType == ScheduleType.ALL_DAY) JSONObject.NULL else draft.dailyEndTime)
            .put("radiusM", draft.radiusMeters)
            .put("warnAfterSeconds", draft.warnAfterSeconds)
            .put("alertAfterSeconds", draft.alertAfterSeconds)
            .put("cooldownSeconds", draft.cooldownSeconds)
            .put("timezoneName", "Asia/Shanghai")

        requireSuccess(apiClient.put("/api/guide/groups/$groupId", body), "修改失败")
        // The local state is reloaded from the server instead of patched from the draft, so both
        // the guide list and the tourist's current group reflect the saved values.
        loadGuideGroups()
        loadTouristCurrentGroup()
    }

    suspend fun loadGroupQr(groupId: String): GroupQrInfo? {
        // Without a session no request is made and null is returned.
        val userId = session?.userId ?: return null
        qrLoading = true
        try {
            val json = requireSuccess(
                firstSuccessfulGet(
                    listOf(
                        "/api/guide/groups/$groupId/join-qr" to mapOf("guideUserId" to userId, "creatorUserId" to userId, "userId" to userId),
                        "/api/groups/$groupId/join-qr" to mapOf("userId" to userId),
                        "/api/groups/$groupId/qr" to mapOf("userId" to userId)
                    )
                ),
                "获取二维码失败"
            )
            // A successful response without a "data" object yields null and leaves currentQrInfo
            // unchanged.
            val data = optObject(json, "data") ?: return null
            val qr = GroupQrInfo(
                groupName = data.optString("groupName").ifBlank { findGroup(groupId)?.name.orEmpty() },
                qrContent = data.optString("qrContent").ifBlank { data.optString("url") }
            )
            currentQrInfo = qr
            return qr
        } finally {
            qrLoading = false
        }
    }

}
