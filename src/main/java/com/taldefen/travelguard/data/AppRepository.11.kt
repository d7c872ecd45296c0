package com.taldefen.travelguard.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.model.AlertLevel
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole
import com.taldefen.travelguard.util.formatDateTimeText
import org.json.JSONArray
import org.json.JSONObject

class AppRepository(
    private val apiClient: ApiClient,
    private val groupsState: SnapshotStateList<TourGroup>,
    private val historiesState: SnapshotStateList<TourGroup>,
    private val alertsState: SnapshotStateMap<String, SnapshotStateList<SafetyAlert>>,
) {

    // ===== MQTT 实时数据应用 =====

    /** 应用 MQTT 实时位置上报到群组成员 */
    private fun applyMqttLocation(json: JSONObject) {
        // opt(...).toString() accepts numeric and string ids alike. A missing or blank groupId or
        // userId discards the message.
        val groupId = json.opt("groupId")?.toString().orEmpty()
        val userId = json.opt("userId")?.toString().orEmpty()
        if (groupId.isBlank() || userId.isBlank()) return
        // An update without a latitude or longitude is dropped entirely, so members are never
        // moved to a partial position.
        val latitude = json.optNullableDouble("latitude") ?: json.optNullableDouble("lat") ?: return
        val longitude = json.optNullableDouble("longitude") ?: json.optNullableDouble("lng") ?: json.optNullableDouble("lon") ?: return
        // A missing "batteryLevel" falls back to "batteryPercent", then to -1. Any negative result
        // becomes null, so an existing member keeps its last known battery instead of showing 0.
        val battery = json.optInt("batteryLevel", json.optInt("batteryPercent", -1)).let { if (it >= 0) it else null }
        val memberName = json.optString("memberName").ifBlank { json.optString("nickname") }.ifBlank { json.optString("displayName") }.ifBlank {
            val sess = getSession()
            // When no name is sent, the current session's own display name is used if the userId
            // matches it; otherwise a placeholder built from the id is used.
            if (sess != null && userId == sess.userId.toString()) sess.displayName else "成员$userId"
        }
        val role = parseRole(json.optString("roleCode").ifBlank { json.optString("memberRole") }.ifBlank { json.optString("role") })
        val isGuide = role == UserRole.GUIDE || json.optBoolean("guide", false) || json.optBoolean("isGuide", false)
        val lastSeen = formatDateTimeText(json.optString("serverTime").ifBlank { json.optString("deviceTime") }.ifBlank { json.optString("lastSeenAt") }, "刚刚")

        mutateList(groupsState) { group ->
            if (group.id != groupId) return@mutateList group
            val members = group.members
            // Only the first member with this id is updated. Name, role and phone are not
            // refreshed for known members.
            val existingIndex = members.indexOfFirst { it.id == userId }
            val updatedMembers = if (existingIndex >= 0) {
                members.mapIndexed { i, m ->
                    if (i == existingIndex) m.copy(
                        batteryPercent = battery ?: m.batteryPercent,
                        latitude = latitude,
                        longitude = longitude,
                        lastSeenAt = lastSeen
                    ) else m
                }
            } else {
                val newMember = GroupMember(
                    id = userId,
                    name = memberName,
                    role = role,
                    batteryPercent = battery ?: 0,
                    isGuide = isGuide,
                    phone = json.optString("mobile").ifBlank { json.optString("phone") },
                    latitude = latitude,
                    longitude = longitude,
                    lastSeenAt = lastSeen
                )
                // An unknown userId adds a new member, with battery 0 when none was reported.
                members + newMember
            }
            // memberCount only ever grows here, so a server count larger than the loaded member
            // list is kept.
            group.copy(
                members = updatedMembers,
                memberCount = maxOf(group.memberCount, updatedMembers.size)
            )
        }
        // The same merge is applied to history groups so both lists show the same position for
        // this member.
        mutateList(historiesState) { group ->
            if (group.id != groupId) return@mutateList group
            val members = group.members
            val existingIndex = members.indexOfFirst { it.id == userId }
            val updatedMembers = if (existingIndex >= 0) {
                members.mapIndexed { i, m ->
                    if (i == existingIndex) m.copy(
                        batteryPercent = battery ?: m.batteryPercent,
                        latitude = latitude,
                        longitude = longitude,
                        lastSeenAt = lastSeen
                    ) else m
                }
            } else {
                val newMember = GroupMember(
                    id = userId,
                    name = memberName,
                    role = role,
                    batteryPercent = battery ?: 0,
                    isGuide = isGuide,
                    phone = json.optString("mobile").ifBlank { json.optString("phone") },
                    latitude = latitude,
                    longitude = longitude,
                    lastSeenAt = lastSeen
                )
                members + newMember
            }
            group.copy(
                members = updatedMembers,
                memberCount = maxOf(group.memberCount, updatedMembers.size)
            )
        }
    }

    /** 应用 MQTT 预警快照到本地预警列表 */
    private fun applyMqttAlertSnapshot(json: JSONObject) {
        val groupId = json.opt("groupId")?.toString().orEmpty()
        if (groupId.isBlank()) return
        val rawAlerts = json.optJSONArray("alerts") ?: JSONArray()
        val nextAlerts = mutableStateListOf<SafetyAlert>()
        for (index in 0 until rawAlerts.length()) {
            val item = rawAlerts.optJSONObject(index) ?: continue
            nextAlerts.add(mapMqttAlert(groupId, item))
        }
        // A snapshot replaces the group's whole alert list rather than merging. An empty or
        // missing "alerts" array clears it. Entries that are not objects are skipped.
        alertsState[groupId] = nextAlerts
        // The badge count is recomputed from the new list, so it stays consistent with what is
        // stored.
        updateGroupAlertCount(groupId, visibleOpenAlertCount(nextAlerts))
    }

    /** 将 MQTT JSON 预警映射为 SafetyAlert 对象 */
    private fun mapMqttAlert(groupId: String, item: JSONObject): SafetyAlert {
        val type = item.optString("alertType").ifBlank { item.optString("type") }
        val rawLevel = item.optString("alertLevel").ifBlank { item.optString("level") }.uppercase()
        // Only the listed values map to CRITICAL. Any other value, including a blank one, becomes
        // WARNING.
        val level = when (rawLevel) {
            "CRITICAL", "RED", "严重", "HIGH" -> AlertLevel.CRITICAL
            else -> AlertLevel.WARNING
        }
        // A missing status defaults to "open", so the alert counts as unprocessed.
        val status = item.optString("alertStatus").ifBlank { item.optString("status") }.ifBlank { "open" }.lowercase()
        val memberName = item.optString("nickname").ifBlank { item.optString("memberName") }.ifBlank { item.optString("userName") }.ifBlank { item.opt("userId")?.toString().orEmpty() }
        // The 5-second fallback only affects the generated message text.
        val offlineSeconds = item.optInt("offlineSeconds", 5)
        val batteryLevel = item.optInt("batteryLevel", item.optInt("batteryPercent", 0))
        val distanceMeters = item.optInt("distanceM", item.optInt("distanceMeters", 0))
        val title = when (type) {
            "lost_contact" -> "离线预警"
            "low_battery" -> "低电量预警"
            "out_of_fence" -> "出圈预警"
            else -> item.optString("title").ifBlank { "安全预警" }
        }
        val message = item.optString("message").ifBlank {
            when (type) {
                "lost_contact" -> "$memberName 超过 ${formatSecondsForDisplay(offlineSeconds)} 未上报位置"
                "low_battery" -> if (batteryLevel > 0) "$memberName 当前电量 ${batteryLevel}% ，请及时确认" else "$memberName 电量较低，请及时确认"
                "out_of_fence" -> if (distanceMeters > 0) "$memberName 已离开安全范围，当前距离约 ${distanceMeters}m" else "$memberName 已离开安全范围"
                else -> title
            }
        }
        val memberId = item.opt("userId")?.toString() ?: item.opt("memberId")?.toString() ?: ""
        // Without a server id, the fallback id depends only on group, member and type. Repeated
        // snapshots of the same alert therefore keep the same id, for example
        // "mqtt-g1-u7-low_battery".
        val alertId = item.opt("id")?.toString() ?: item.opt("alertId")?.toString() ?: "mqtt-$groupId-${memberId.ifBlank { memberName }}-${type.ifBlank { title }}"
        val createdAt = formatDateTimeText(item.optString("startedAt").ifBlank { item.optString("createdAt") }.ifBlank { item.optString("serverTime") }, "刚刚")
        // Any status other than "open" or "processing" is treated as processed, including unknown
        // values.
        val isProcessed = status != "open" && status != "processing"
        return SafetyAlert(
            id = alertId,
            groupId = groupId,
            memberId = memberId,
            memberName = memberName,
            title = title,
            description = message,
            level = level,
            createdAt = createdAt,
            processed = isProcessed,
            uiType = type
        )
    }

    /** 应用 MQTT 群组状态变更（结束/关闭） */
    private fun applyMqttGroupState(json: JSONObject) {
        val groupId = json.opt("groupId")?.toString().orEmpty()
        if (groupId.isBlank()) return
        // A missing flag counts as enabled, so alerts are cleared only on an explicit false or a
        // finished status.
        val enabled = json.optBoolean("supervisionEnabled", true)
        val rawStatus = json.optString("status")
        // Only these three status values end a group. Any other status is copied but leaves stage
        // and activity unchanged.
        val finished = rawStatus == "finished" || rawStatus == "closed" || rawStatus == "dissolved"

        val updateFn: (TourGroup) -> TourGroup = { group ->
            if (group.id != groupId) group
            else group.copy(
                status = rawStatus.ifBlank { group.status },
                groupStage = if (finished) "finished" else group.groupStage,
                groupStageName = if (finished) "已结束" else group.groupStageName,
                groupStageSort = if (finished) 3 else group.groupStageSort,
                supervisionEnabled = enabled,
                isActive = if (finished) false else group.isActive
            )
        }
        mutateList(groupsState, updateFn)
        mutateList(historiesState, updateFn)
        // Alerts for a finished or unsupervised group are emptied and its count is reset to 0.
        if (!enabled || finished) {
            alertsState[groupId] = mutableStateListOf()
            updateGroupAlertCount(groupId, 0)
        }
    }

    /** 依次请求候选接口，返回第一个业务成功的响应；全部失败时抛出最后一个错误 */
    private suspend fun firstSuccessfulGet(
        candidates: List<Pair<String, Map<String, Any?>>>
    ): JSONObject {
        var last: Exception? = null
        for ((path, query) in candidates) {
            try {
                // A non-object response fails the cast. That failure is caught like any other
                // error and the next candidate is tried.
                val json = apiClient.get(path, query) as JSONObject
                if (isBusinessSuccess(json)) return json
                last = IllegalStateException(json.optString("message", json.optString("msg", "接口不可用")))
            } catch (error: Exception) {
                last = error
            }
        }
        // The last error is thrown when every candidate fails. An empty candidate list throws the
        // "not configured" error instead.
        throw last ?: IllegalStateException("接口未配置")
    }

}
