package com.taldefen.travelguard.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.ChatMessage
import com.taldefen.travelguard.model.ConversationPreview
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.ItineraryItem
import com.taldefen.travelguard.model.LectureChatItem
import com.taldefen.travelguard.model.LectureContent
import com.taldefen.travelguard.model.LoginResult
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppRepository private constructor(
    private val context: Context,
    private val apiClient: ApiClient,
    private val authStorage: AuthStorage,
) {
    private val appContext = context.applicationContext

    private val subscribedRealtimeGroups = mutableSetOf<String>()
    private val afterLoginLoadedUserIds = mutableSetOf<Long>()
    private val loadedRealtimeBundleGroupIds = mutableSetOf<String>()
    private val groupsState = mutableStateListOf<TourGroup>()
    private val historiesState = mutableStateListOf<TourGroup>()
    private val alertsState = mutableStateMapOf<String, SnapshotStateList<SafetyAlert>>()
    private val conversationsState = mutableStateListOf<ConversationPreview>()
    private val chatsState = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    private val itineraryState = mutableStateMapOf<String, SnapshotStateList<ItineraryItem>>()
    private val healthReportsState = mutableStateMapOf<String, SnapshotStateList<HealthReport>>()
    private val lectureState = mutableStateMapOf<String, LectureContent>()
    private val lectureChatState = mutableStateMapOf<String, SnapshotStateList<LectureChatItem>>()

    /**
     * 扫码注册并加入旅行团。
     * 失败时写入 authError 并返回 null。
     */
    suspend fun scanRegisterJoin(qrContent: String, realName: String, mobile: String): LoginResult? {
        authLoading = true
        authError = null
        return try {
            val payload = JSONObject()
                .put("qrContent", qrContent)
                .put("realName", realName.trim())
                .put("mobile", mobile.trim())
                .put("deviceId", "native-android-device")
                .put("deviceOs", "android")
                .put("appVersion", "1.0.0")
            val response = apiClient.post("/api/groups/scan-register-join", payload)
            val data = response.requireSuccess("扫码入团失败").optObject("data")
                ?: error("扫码入团数据为空")
            // 会话信息可能嵌套在 session 字段中，也可能直接在 data 上
            val sessionData = data.optObject("session") ?: data
            // A missing, zero or negative groupId becomes null, so the join is handled as a plain
            // login and goes through loadAfterLogin instead.
            val joinedGroupId = data.optLong("groupId", 0L).takeIf { it > 0L }?.toString()
            val joinedGroupName = extractGroupDisplayName(data)
            // The trimmed mobile is the fallback account and display name when the server returns
            // no mobile.
            val result = LoginResult(mapSession(sessionData, mobile.trim()))
            // Scan join has no password, so an empty one is persisted with the session.
            saveSessionAfterAuth(result.session, "")
            // touristGroupId and the active group are stored before anything is loaded, so the
            // loads below already see the joined group.
            if (!joinedGroupId.isNullOrBlank()) {
                touristGroupId = joinedGroupId
                authStorage.saveActiveGroup(joinedGroupId, true)
                loadGuideGroups()
                // Runs after loadGuideGroups so the joined group, with at least its id and name,
                // is in the list before it is force-selected.
                upsertJoinedGroupBasic(joinedGroupId, joinedGroupName)
                forceSelectTouristGroup(joinedGroupId)
                loadConversations()
            } else {
                loadAfterLogin()
            }
            result
        } catch (err: Exception) {
            // A null exception message falls back to the generic scan-join failure text.
            authError = err.message ?: "扫码入团失败"
            null
        } finally {
            // Runs on both success and failure, so the loading flag never stays set.
            authLoading = false
        }
    }

    /**
     * Blank strings become null and a non-positive orgId becomes null. userId defaults to 0 and
     * token to an empty string when absent.
     */
    private fun mapSession(data: JSONObject, mobileFallback: String): UserSession = UserSession(
        account = data.optString("mobile").ifBlank { mobileFallback },
        userId = data.optLong("userId", 0L),
        displayName = chooseDisplayName(
            nickname = data.optString("nickname").takeIf { it.isNotBlank() },
            realName = data.optString("realName").takeIf { it.isNotBlank() },
            mobile = data.optString("mobile").takeIf { it.isNotBlank() },
            fallback = mobileFallback,
        ),
        nickname = data.optString("nickname").takeIf { it.isNotBlank() },
        realName = data.optString("realName").takeIf { it.isNotBlank() },
        mobile = data.optString("mobile").takeIf { it.isNotBlank() },
        role = parseRole(data.optString("roleCode")),
        roleCode = data.optString("roleCode").takeIf { it.isNotBlank() },
        roleName = data.optString("roleName").takeIf { it.isNotBlank() },
        orgId = data.optInt("orgId").takeIf { it > 0 },
        orgName = data.optString("orgName").takeIf { it.isNotBlank() },
        token = data.optString("token"),
    )

    private fun saveSessionAfterAuth(session: UserSession, password: String) {
        authStorage.saveLogin(
            token = session.token,
            userId = session.userId,
            account = session.account,
            password = password,
            nickname = session.nickname,
            realName = session.realName,
            mobile = session.mobile,
            roleCode = session.roleCode,
            roleName = session.roleName,
            orgId = session.orgId,
            orgName = session.orgName,
        )
        // The in-memory session is set only after it has been persisted, so both hold the same
        // session.
        this.session = session
        // 已同意隐私协议时，登录成功后上传缓存的推送 token
        if (com.taldefen.travelguard.core.privacy.PrivacyConsentStore.isAccepted(appContext)) {
            com.taldefen.travelguard.PushTokenUploader.uploadCachedTokenAsync(appContext)
        }
    }

    /**
     * 退出登录。
     * <p>先在 IO 线程阻塞式注销当前缓存的推送 token，再清理本地持久化的会话状态。
     * 注销失败不影响退出流程，仅打印日志。</p>
     */
    suspend fun logout() {
        // 调用后端 logout（尽力而为，失败不影响退出流程）
        try {
            // The server logout and the push-token unregister run before local state is cleared,
            // while the stored session still exists.
            apiClient.post("/api/auth/logout", JSONObject())
        } catch (_: Exception) {
            // 请求失败也继续退出
        }
        // 注销失败也不阻断本地清理
        runCatching {
            // 在 IO 线程执行阻塞注销
            withContext(Dispatchers.IO) {
                com.taldefen.travelguard.PushTokenUploader.unregisterCachedTokenBlocking(appContext)
            }
        }.onFailure { e ->
            android.util.Log.e("AppRepository", "退出登录注销 Push Token 失败", e)
        }
        // Every per-user cache is cleared along with the session, so a different user logging in
        // next sees none of this user's groups, chats or alerts.
        authStorage.clear()
        session = null
        selectedGuideGroupId = null
        touristGroupId = null
        // Clearing these sets lets the next login subscribe, load and fetch bundles again for the
        // same ids.
        subscribedRealtimeGroups.clear()
        afterLoginLoadedUserIds.clear()
        loadedRealtimeBundleGroupIds.clear()
        groupsState.clear()
        historiesState.clear()
        alertsState.clear()
        conversationsState.clear()
        chatsState.clear()
        itineraryState.clear()
        healthReportsState.clear()
        lectureState.clear()
        lectureChatState.clear()
        // The QR info from the previous session is dropped with the rest of the state.
        currentQrInfo = null
    }

    /**
     * Only active groups count. Histories and inactive groups never become the current guide
     * group.
     */
    fun activeGuideGroups(): List<TourGroup> = groupsState.filter { it.isActive }

    fun currentGuideGroup(): TourGroup? {
        val active = activeGuideGroups()
        if (active.isEmpty()) return null
        // The selected id is used only while that group is still active; otherwise the first
        // active group is returned, and null when none is active.
        return active.firstOrNull { it.id == selectedGuideGroupId } ?: active.first()
    }

    /**
     * Null when no tourist group is set or the id is not found in the loaded groups.
     */
    fun currentTouristGroup(): TourGroup? = touristGroupId?.let { findGroup(it) }

}
