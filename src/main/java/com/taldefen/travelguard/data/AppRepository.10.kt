package com.taldefen.travelguard.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import com.taldefen.travelguard.core.mqtt.MqttRealtimeClient
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.model.ProfileInfo
import com.taldefen.travelguard.model.TourGroup
import org.json.JSONObject

/**
 * Holds the session-scoped group and history state and issues the REST calls. After each write it
 * reloads affected data, so local state follows the server rather than being patched
 * optimistically.
 */
class AppRepository(private val context: Context) {
    /**
     * The application context is kept so the repository does not hold an Activity alive.
     */
    private val appContext = context.applicationContext

    private val preferences = appContext.getSharedPreferences("travel_guard", Context.MODE_PRIVATE)
    private val apiClient = ApiClient(preferences)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val subscribedRealtimeGroups = mutableSetOf<String>()

    private val groupsState = mutableStateListOf<TourGroup>()
    private val historiesState = mutableStateListOf<TourGroup>()

    private fun removeMemberFromLocalGroup(groupId: String, targetUserId: String) {
        // Drops the member (matched with or without the "guide-" prefix) and recounts the group.
        fun update(group: TourGroup): TourGroup {
            if (group.id != groupId) {
                return group
            }
            // Comparing with the "guide-" prefix stripped from both sides lets the same user match
            // whether either id carries the prefix, e.g. "guide-42" and "42".
            val members = group.members.filterNot { member ->
                member.id == targetUserId ||
                    member.id.removePrefix("guide-") == targetUserId.removePrefix("guide-")
            }
            // The counts are recomputed from the filtered list instead of decremented, so they
            // stay consistent even if no member matched or several did.
            return group.copy(
                members = members,
                memberCount = members.size,
                signedInCount = members.count { member -> member.signedIn },
            )
        }
        // Both the active list and the history list are updated, because the same group may appear
        // in either.
        mutateList(groupsState) { group -> update(group) }
        mutateList(historiesState) { group -> update(group) }
    }

    suspend fun setMemberExempt(groupId: String, targetUserId: String, exempt: Boolean) {
        // Write operations fail fast without a session. loadProfile instead returns null.
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/members/$targetUserId/alert-exempt",
            body = JSONObject()
                .put("operatorUserId", currentSession.userId)
                .put("exempt", exempt),
        )
        response.requireSuccess(defaultMessage = "设置失败")
        // The exemption is reloaded from the server rather than applied locally, so the UI shows
        // the server's result.
        loadGroupRealtimeBundle(groupId)
    }

    suspend fun loadProfile(): ProfileInfo? {
        val currentSession = session ?: return null
        val response = apiClient.get(
            path = "/api/profile/me",
            query = mapOf("userId" to currentSession.userId),
        )
        val envelope = response.requireSuccess(defaultMessage = "查询个人信息失败")
        val data = envelope.optObject("data") ?: return null
        val profileInfo = ProfileInfo(
            userId = data.optLong("userId", currentSession.userId),
            realName = data.optString("realName"),
            nickname = data.optString("nickname").ifBlank { null },
            mobile = data.optString("mobile"),
        )
        setProfileInfo(profileInfo)
        return profileInfo
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/profile/change-password",
            body = JSONObject()
                .put("userId", currentSession.userId)
                .put("oldPassword", oldPassword)
                .put("newPassword", newPassword),
        )
        response.requireSuccess(defaultMessage = "修改密码失败")
    }

    suspend fun startAttendance(groupId: String) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/attendance/start",
            body = JSONObject().put("operatorUserId", currentSession.userId),
        )
        response.requireSuccess(defaultMessage = "发起签到失败")
        // Starting attendance changes member sign-in state, so locations and both guide and
        // tourist group views are refreshed.
        loadMemberLocations(groupId)
        loadGuideGroups()
        loadTouristCurrentGroup()
    }

    suspend fun confirmAttendance(groupId: String) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/attendance/confirm",
            body = JSONObject().put("operatorUserId", currentSession.userId),
        )
        response.requireSuccess(defaultMessage = "确认签到失败")
        loadMemberLocations(groupId)
        loadGuideGroups()
        loadTouristCurrentGroup()
    }

    suspend fun finishGroup(groupId: String) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/finish",
            body = JSONObject().put("operatorUserId", currentSession.userId),
        )
        response.requireSuccess(defaultMessage = "结束团队失败")
        // Finishing a group can move it between the active and history lists, so everything loaded
        // after login is reloaded.
        loadAfterLogin()
    }

    private fun subscribeGroupRealtime(groupId: String) {
        // A blank id or disabled realtime client leaves the group unrecorded, so a later call can
        // still subscribe once realtime is enabled.
        if (groupId.isBlank() || !MqttRealtimeClient.isEnabled()) {
            return
        }
        // Set.add returns false when the group is already present, so each group gets one MQTT
        // subscription no matter how often this is called. The id stays in the set even if the
        // subscribe call fails, so later calls do not retry.
        if (!subscribedRealtimeGroups.add(groupId)) {
            return
        }
        MqttRealtimeClient.subscribeGroup(
            context = appContext,
            groupId = groupId,
            handler = MqttRealtimeClient.GroupRealtimeHandler(
                onLocationPayload = { payload ->
                    mainHandler.post {
                        applyMqttLocation(payload)
                    }
                },
                onAlertPayload = { payload ->
                    mainHandler.post {
                        applyMqttAlertSnapshot(payload)
                    }
                },
                onGroupEvent = { payload ->
                    mainHandler.post {
                        applyMqttGroupState(payload)
                    }
                },
            ),
        )
    }
}
