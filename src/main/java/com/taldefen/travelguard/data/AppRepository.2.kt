package com.taldefen.travelguard.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldefen.travelguard.PushTokenUploader
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.ChatMessage
import com.taldefen.travelguard.model.ConversationPreview
import com.taldefen.travelguard.model.GroupQrInfo
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.ItineraryItem
import com.taldefen.travelguard.model.LectureChatItem
import com.taldefen.travelguard.model.LectureContent
import com.taldefen.travelguard.model.LoginResult
import com.taldefen.travelguard.model.ProfileInfo
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserSession
import org.json.JSONObject

class AppRepository(private val context: Context) {
    private val appContext = context.applicationContext
    private val apiClient = ApiClient(appContext)
    private val authStorage = AuthStorage(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val subscribedRealtimeGroups = linkedSetOf<String>()
    private val afterLoginLoadedUserIds = linkedSetOf<Long>()
    private val loadedRealtimeBundleGroupIds = linkedSetOf<String>()

    var session by mutableStateOf<UserSession?>(null)
        private set
    var authLoading by mutableStateOf(false)
        private set
    var authError by mutableStateOf<String?>(null)
        private set
    var guideLoading by mutableStateOf(false)
        private set
    var touristLoading by mutableStateOf(false)
        private set
    var qrLoading by mutableStateOf(false)
        private set
    var currentQrInfo by mutableStateOf<GroupQrInfo?>(null)
        private set
    var profileInfo by mutableStateOf<ProfileInfo?>(null)
        private set
    var messagesLoading by mutableStateOf(false)
        private set
    var extrasLoading by mutableStateOf(false)
        private set
    var lastDataError by mutableStateOf<String?>(null)
        private set
    private val groupsState = mutableStateListOf<TourGroup>()
    private val historiesState = mutableStateListOf<TourGroup>()
    private val alertsState = mutableStateMapOf<String, SnapshotStateList<SafetyAlert>>()
    private val conversationsState = mutableStateListOf<ConversationPreview>()
    private val chatsState = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    private val itineraryState = mutableStateMapOf<String, SnapshotStateList<ItineraryItem>>()
    private val healthReportsState = mutableStateMapOf<String, SnapshotStateList<HealthReport>>()
    private val lectureState = mutableStateMapOf<String, LectureContent>()
    private val lectureChatState = mutableStateMapOf<String, SnapshotStateList<LectureChatItem>>()
    var selectedGuideGroupId by mutableStateOf<String?>(null)
        private set
    var touristGroupId by mutableStateOf<String?>(null)
        private set

    init {
        restoreSessionFromStorage()
    }

    val groups: List<TourGroup> get() = groupsState
    val conversations: List<ConversationPreview> get() = conversationsState
    val historicalGroups: List<TourGroup> get() = historiesState

    private fun restoreSessionFromStorage() {
        val token = authStorage.token ?: return
        val userId = authStorage.userId ?: return
        val loginName = authStorage.lastLoginName ?: return
        val nickname = authStorage.nickname
        val realName = authStorage.realName
        val mobile = authStorage.mobile
        val roleCode = authStorage.roleCode
        session = UserSession(
            account = loginName,
            userId = userId,
            displayName = chooseDisplayName(nickname, realName, mobile, loginName),
            nickname = nickname,
            realName = realName,
            mobile = mobile,
            role = parseRole(roleCode),
            roleCode = roleCode,
            roleName = authStorage.roleName,
            orgId = authStorage.orgId,
            orgName = authStorage.orgName,
            token = token,
        )
        if (PrivacyConsentStore.isAccepted(appContext)) {
            PushTokenUploader.uploadCachedTokenAsync(appContext)
        }
    }

    suspend fun login(account: String, password: String, accepted: Boolean): LoginResult? {
        if (!accepted) {
            authError = "请先勾选隐私协议"
            return null
        }
        authLoading = true
        authError = null
        return try {
            val normalizedAccount = account.trim()
            val payload = JSONObject()
                .put("loginType", guessLoginType(normalizedAccount))
                .put("loginName", normalizedAccount)
                .put("password", password)
                .put("deviceId", "native-android-device")
                .put("deviceOs", "android")
                .put("appVersion", "1.0.0")

            val response = apiClient.post("/api/auth/login", payload)
            val data = requireSuccess(response, "登录失败").optObject("data") ?: error("登录数据为空")
            val userId = data.optLong("userId", 0L)
            val userSession = UserSession(
                account = normalizedAccount,
                userId = userId,
                displayName = chooseDisplayName(
                    nickname = data.optString("nickname").takeIf { it.isNotBlank() },
                    realName = data.optString("realName").takeIf { it.isNotBlank() },
                    mobile = data.optString("mobile").takeIf { it.isNotBlank() },
                    fallback = normalizedAccount,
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
            authStorage.saveLogin(
                token = userSession.token,
                userId = userSession.userId,
                loginName = normalizedAccount,
                password = password,
                nickname = userSession.nickname,
                realName = userSession.realName,
                mobile = userSession.mobile,
                roleCode = userSession.roleCode,
                roleName = userSession.roleName,
                orgId = userSession.orgId,
                orgName = userSession.orgName,
            )
            session = userSession
            if (PrivacyConsentStore.isAccepted(appContext)) {
                PushTokenUploader.uploadCachedTokenAsync(appContext)
            }
            LoginResult(userSession)
        } catch (error: Exception) {
            authError = error.message ?: "登录失败"
            null
        } finally {
            authLoading = false
        }
    }

    suspend fun register(realName: String, mobile: String, accepted: Boolean): LoginResult? {
        if (!accepted) {
            authError = "请先勾选隐私协议"
            return null
        }
        authLoading = true
        authError = null
        return try {
            val body = JSONObject()
                .put("realName", realName.trim())
                .put("mobile", mobile.trim())
                .put("deviceId", "native-android-device")
                .put("deviceOs", "android")
                .put("appVersion", "1.0.0")
            val response = apiClient.post("/api/auth/register", body)
            val data = requireSuccess(response, "注册失败").optObject("data") ?: error("注册数据为空")
            val userSession = mapSession(data, mobile.trim())
            saveSessionAfterAuth(userSession, password = "123456")
            LoginResult(userSession)
        } catch (error: Exception) {
            authError = error.message ?: "注册失败"
            null
        } finally {
            authLoading = false
        }
    }

}
