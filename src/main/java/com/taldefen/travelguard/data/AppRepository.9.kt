package com.taldefen.travelguard.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.LectureChatItem
import com.taldefen.travelguard.model.LectureContent
import com.taldefen.travelguard.model.UserSession
import com.taldefen.travelguard.util.formatDateTimeText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps per-group state in Compose snapshot collections keyed by groupId, so screens reading these
 * maps and lists recompose when an entry changes.
 */
class AppRepository(private val apiClient: ApiClient) {
    private val healthReportsState: SnapshotStateMap<String, SnapshotStateList<HealthReport>> = mutableStateMapOf()
    private val lectureState: SnapshotStateMap<String, LectureContent> = mutableStateMapOf()
    private val lectureChatState: SnapshotStateMap<String, SnapshotStateList<LectureChatItem>> = mutableStateMapOf()

    suspend fun submitHealthReport(groupId: String, status: String, temperature: String, symptoms: List<String>, remark: String): HealthReport? {
        // With no session nothing is sent and null is returned, unlike the group actions below,
        // which throw.
        val session = getSession() ?: return null
        val body = JSONObject().put("groupId", groupId).put("userId", session.userId).put("status", status)
            .put("bodyStatus", status).put("temperature", temperature).put("symptoms", JSONArray(symptoms)).put("remark", remark)
        val response = firstSuccessfulPost(
            listOf(
                "/api/health/reports",
                "/api/health-reports",
                "/api/tourist/health-reports"
            ), body
        )
        // Without a "data" object in the reply, the submitted body is mapped instead.
        val data = optObject(requireSuccess(response, "提交健康表失败"), "data") ?: body
        val report = mapHealthReport(groupId, data)
        val hlist = healthReportsState.getOrPut(groupId) { mutableStateListOf() }
        // Each user keeps at most one report in the local list: any earlier report from the same
        // user is dropped before the new one goes in at the top.
        hlist.removeAll { it.userId == session.userId.toString() }
        // The stored copy carries the session's userId and displayName, but the caller gets the
        // uncopied report as mapped from the reply.
        hlist.add(0, report.copy(userId = session.userId.toString(), displayName = session.displayName))
        return report
    }

    suspend fun loadLectureContent(groupId: String) {
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/groups/$groupId/lectures" to emptyMap(),
                    "/api/lectures/groups/$groupId" to emptyMap(),
                    "/api/scenic/groups/$groupId/lecture" to emptyMap()
                )
            )
            val checked = requireSuccess(response, "查询讲解失败")
            val data = optObject(checked, "data") ?: checked
            lectureState[groupId] = mapLecture(groupId, data)
        } catch (e: Exception) {
            setLastDataError(e.message)
        }
    }

    suspend fun askLectureAi(groupId: String, question: String): LectureChatItem? {
        // A blank question returns null before any session lookup or request is made.
        if (question.isBlank()) return null
        val session = getSession() ?: return null
        val body = JSONObject().put("groupId", groupId).put("userId", session.userId).put("question", question.trim())
        val response = firstSuccessfulPost(
            listOf(
                "/api/ai/lecture/chat",
                "/api/lectures/chat",
                "/api/scenic/lecture/chat"
            ), body
        )
        val checked = requireSuccess(response, "智能讲解失败")
        val data = optObject(checked, "data") ?: checked
        val item = LectureChatItem(
            id = data.opt("id")?.toString() ?: "qa-${System.currentTimeMillis()}",
            question = question.trim(),
            answer = data.optString("answer").ifBlank { data.optString("content").ifBlank { data.optString("reply") } },
            createdAtLabel = formatDateTimeText(
                data.optString("createdAtLabel").ifBlank { data.optString("createdAt") }
                    .ifBlank { data.optString("serverTime") },
                "刚刚"
            )
        )
        // New answers go first, so the list runs newest to oldest.
        lectureChatState.getOrPut(groupId) { mutableStateListOf() }.add(0, item)
        return item
    }

    suspend fun temporaryDismissGroup(groupId: String) {
        val session = getSession() ?: error("未登录")
        val response =
            apiClient.post("/api/groups/$groupId/temporary-dismiss", JSONObject().put("operatorUserId", session.userId))
        requireSuccess(response, "临时解散失败")
        loadAfterLogin()
    }

    suspend fun transferGroup(groupId: String, targetUserId: String) {
        val session = getSession() ?: error("未登录")
        val response = apiClient.post(
            "/api/groups/$groupId/transfer",
            JSONObject().put("operatorUserId", session.userId).put("targetUserId", targetUserId.toLongOrNull() ?: 0L)
        )
        requireSuccess(response, "团队转交失败")
        loadAfterLogin()
    }

    suspend fun leaveGroup(groupId: String) {
        val session = getSession() ?: error("未登录")
        val response =
            apiClient.post("/api/groups/$groupId/leave", JSONObject().put("operatorUserId", session.userId))
        requireSuccess(response, "退团失败")
        loadAfterLogin()
    }

    suspend fun kickMember(groupId: String, targetUserId: String) {
        val session = getSession() ?: error("未登录")
        val response =
            apiClient.post("/api/groups/$groupId/members/$targetUserId/kick", JSONObject().put("operatorUserId", session.userId))
        requireSuccess(response, "移出失败")
        // The member is removed locally before the group bundle is reloaded, so the list drops
        // them even if the reload is slow.
        removeMemberFromLocalGroup(groupId, targetUserId)
        loadGroupRealtimeBundle(groupId)
    }

}
