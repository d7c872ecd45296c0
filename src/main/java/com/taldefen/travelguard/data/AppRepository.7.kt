package com.taldefen.travelguard.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.TourGroup
import org.json.JSONObject

class AppRepository(
    private val apiClient: ApiClient,
    private val authStorage: AuthStorage
) {
    private val historiesState: SnapshotStateList<TourGroup> = mutableStateListOf()
    private val alertsState: SnapshotStateMap<String, SnapshotStateList<SafetyAlert>> = mutableStateMapOf()

    suspend fun joinGroup(rawInput: String): TourGroup? {
        val session = getSession() ?: return null
        val userId = session.userId
        // Unparseable input throws rather than returning null; null is returned only when there is
        // no session.
        val (groupId, token) = parseJoinContent(rawInput) ?: throw IllegalStateException("二维码内容无效")
        val groupIdText = groupId.toString()
        val payload = JSONObject()
            .put("userId", userId)
            .put("groupId", groupId)
            .put("token", token)
        val response = apiClient.post("/api/groups/join", payload)
        val data = requireSuccess(response, "加入团队失败").optObject("data")
        // A missing "data" object falls back to an empty one, so the display name may be blank and
        // the placeholder name is used instead.
        val joinedGroupName = extractGroupDisplayName(data ?: JSONObject())

        // The joined group is stored as the active tourist group before groups are reloaded, then
        // forced again after the upsert so it stays selected even if the reload or upsert changed
        // the selection.
        setTouristGroupId(groupIdText)
        authStorage.saveActiveGroup(groupIdText, true)
        loadGuideGroups()
        upsertJoinedGroupBasic(groupIdText, joinedGroupName)

        forceSelectTouristGroup(groupIdText)
        loadConversations()
        return findGroup(groupIdText) ?: currentTouristGroup()
    }


    private suspend fun forceSelectTouristGroup(groupId: String) {
        if (groupId.isBlank()) return
        setTouristGroupId(groupId)
        authStorage.saveActiveGroup(groupId, true)
        // A placeholder is inserted when the group is not yet known, so the realtime bundle loads
        // against an existing entry.
        if (findGroup(groupId) == null) ensureJoinedGroupPlaceholder(groupId)
        loadGroupRealtimeBundle(groupId)
    }

    private fun upsertJoinedGroupBasic(groupId: String, groupName: String) {
        if (groupId.isBlank()) return
        val display = groupName.trim()
        val existing = findGroup(groupId)
        if (existing != null) {
            // The server name only replaces a blank name or the placeholder "已加入团队"; a name
            // already set locally is kept, while the entry is marked selected either way.
            val updated = if (display.isNotBlank() && (existing.name.isBlank() || existing.name == "已加入团队")) {
                existing.copy(name = display, isSelected = true)
            } else {
                existing.copy(isSelected = true)
            }
            // Any entry with this id is removed before upserting, so the list holds one entry for
            // the group after the update.
            historiesState.removeAll { it.id == groupId }
            upsertGroup(updated)
        } else {
            ensureJoinedGroupPlaceholder(groupId, display)
        }
    }

    /**
     * Does nothing if the group exists. The placeholder is selected, has a starting score of 200
     * and zero counts until real data replaces it.
     */
    private fun ensureJoinedGroupPlaceholder(groupId: String, groupName: String = "") {
        if (findGroup(groupId) != null) return
        upsertGroup(
            TourGroup(
                id = groupId,
                leadId = "",
                name = groupName.ifBlank { "已加入团队" },
                destination = "",
                riskLevel = "",
                score = 200,
                guide = "",
                guidePhone = "",
                userCount = 0,
                city = "",
                scheduleType = ScheduleType.ALL_DAY,
                emergencyPhone = "",
                rescueTarget = "",
                rescueConfigured = 0,
                openAlertCount = 0,
                locationCount = 0,
                timeZone = "Asia/Shanghai",
                isSelected = true,
                schedules = emptyList(),
                memberCount = 0,
                onlineCount = 0,
                status = "active"
            )
        )
    }

    suspend fun loadAlerts(groupId: String) {
        val session = getSession() ?: return
        val userId = session.userId
        try {
            val response = apiClient.get("/api/alerts/groups/$groupId", mapOf("viewerUserId" to userId))
            val data = requireSuccess(response, "查询告警失败")
            val list = mutableStateListOf<SafetyAlert>()
            extractArray(data, "alerts", "list")?.let { array ->
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { item -> list.add(mapAlert(groupId, item)) }
                }
            }
            // The group's alert list is replaced as a whole, never merged; a response without an
            // alerts array leaves an empty list.
            alertsState[groupId] = list
            updateGroupAlertCount(groupId, visibleOpenAlertCount(list))
        } catch (exception: Exception) {
            setLastDataError(exception.message)
        }
    }

    suspend fun resolveAlert(alertId: String) {
        val session = getSession() ?: error("未登录")
        val userId = session.userId
        val payload = JSONObject().put("userId", userId).put("note", "")
        val response = apiClient.post("/api/alerts/$alertId/close", payload)
        // The group is looked up among alerts already loaded; if the closed alert was never
        // loaded, no group is reloaded.
        requireSuccess(response, "关闭告警失败")
        // Reload the alerts of the group that contained the closed alert.
        alertsState.keys.firstOrNull { key -> alertsState[key]?.any { it.id == alertId } == true }?.let { groupId ->
            loadAlerts(groupId)
        }
    }

    suspend fun loadGroupHistory() {
        loadGuideGroups()
        loadTouristHistoryGroups()
    }

    private suspend fun loadTouristHistoryGroups() {
        val session = getSession() ?: return
        val userId = session.userId
        val attempts = listOf(
            "/api/tourist/groups/history" to mapOf("userId" to userId),
            "/api/groups/history" to mapOf("userId" to userId)
        )

        runCatching {
            // Each endpoint is tried in order and the first successful response is used.
            val response = firstSuccessfulGet(attempts)
            val data = requireSuccess(response, "查询历史团队失败")
            val groups = extractArray(data, "groups", "history", "list")
            val loaded = mutableListOf<TourGroup>()
            if (groups != null) {
                for (index in 0 until groups.length()) {
                    val item = groups.optJSONObject(index) ?: continue
                    // History entries are never marked selected here, so merging them cannot
                    // change which group is active.
                    val group = mapGroupSummary(item).copy(isSelected = false)
                    loaded.add(group)
                }
            }

            // Merge loaded groups into the existing history, replacing entries with the same id.
            val merged = mutableListOf<TourGroup>()
            // Start from the current history so entries absent from this response are kept; a
            // loaded group replaces the entry with the same id in place, keeping its position, and
            // new ids are appended.
            merged.addAll(historiesState)
            loaded.forEach { group ->
                val existingIndex = merged.indexOfFirst { it.id == group.id }
                if (existingIndex >= 0) merged[existingIndex] = group else merged.add(group)
            }
            historiesState.clear()
            historiesState.addAll(merged.distinctBy { it.id })
        }.onFailure { throwable ->
            setLastDataError(throwable.message)
        }
    }


}
