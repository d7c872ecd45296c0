/*
 * Holds the signed-in session and all per-group tour data in Compose snapshot state, and fills
 * that state from REST endpoints and MQTT pushes. The auth calls build a UserSession from the
 * server reply and persist it through AuthStorage. loadAfterLogin then loads the group lists, the
 * tourist's current group, the per-group bundles (member locations, alerts, itinerary, health
 * reports, lecture) and the conversations. Many reads try several candidate paths in order and
 * accept the first reply the backend reports as a success. Groups live in an active list and a
 * history list, and per-group updates run over both through mutateList. MQTT callbacks are posted
 * to the main looper before they touch this state, and logout empties all of it.
 */
package com.taldefen.travelguard.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldefen.travelguard.PushTokenUploader
import com.taldefen.travelguard.core.mqtt.MqttRealtimeClient
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optArraySafe
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.AlertLevel
import com.taldefen.travelguard.model.ChatMessage
import com.taldefen.travelguard.model.ConversationPreview
import com.taldefen.travelguard.model.GroupDraft
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.GroupQrInfo
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.ItineraryItem
import com.taldefen.travelguard.model.LectureChatItem
import com.taldefen.travelguard.model.LectureContent
import com.taldefen.travelguard.model.LoginResult
import com.taldefen.travelguard.model.ProfileInfo
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole
import com.taldefen.travelguard.model.UserSession
import com.taldefen.travelguard.util.formatDateText
import com.taldefen.travelguard.util.formatDateTimeText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a duration with Chinese unit suffixes. Below 60 it shows seconds only, a whole number of
 * minutes drops the seconds part, and otherwise both parts appear. For example, 45 gives 45
 * seconds, 120 gives 2 minutes, and 125 gives 2 minutes 5 seconds. Negative input stays in the
 * first branch.
 */
private fun formatSecondsForDisplay(seconds: Long): String {
    if (seconds < 60) return "${seconds}秒"
    val minutes = seconds / 60
    val restSeconds = seconds % 60
    return if (restSeconds == 0L) {
        "${minutes}分钟"
    } else {
        "${minutes}分${restSeconds}秒"
    }
}

/**
 * Formats the current moment as yyyy-MM-dd'T'HH:mm:ss followed by the zone offset in the form
 * +08:00. A new SimpleDateFormat is built on every call, so no formatter instance is shared
 * between threads.
 */
private fun currentIsoTimeLabel(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.CHINA).format(Date())

/**
 * Reads a value the server may send either as a number or as a numeric string. A missing key, JSON
 * null, a non-numeric string and any other type all give null, so callers can chain other keys
 * with ?:. For example, "31.2" gives 31.2 and "abc" gives null.
 */
private fun JSONObject.optNullableDouble(name: String): Double? {
    if (!has(name) || isNull(name)) return null
    return when (val raw = opt(name)) {
        is Number -> raw.toDouble()
        is String -> raw.toDoubleOrNull()
        else -> null
    }
}

// Looks for the array directly under "data", then under each given name (top level or inside "data"),
// then under "data.records" or "data.list".
private fun JSONObject.extractArray(vararg names: String): JSONArray? {
    if (opt("data") is JSONArray) return optJSONArray("data")
    val data = optObject("data")
    // Names are tried in the order given. For each name the top level is checked before "data",
    // and the first match ends the search.
    names.forEach { name ->
        if (opt(name) is JSONArray) return optJSONArray(name)
        if (data?.opt(name) is JSONArray) return data.optJSONArray(name)
    }
    if (data?.opt("records") is JSONArray) return data.optJSONArray("records")
    if (data?.opt("list") is JSONArray) return data.optJSONArray("list")
    return null
}

// A missing key and an explicit JSON null both give null rather than the text "null".
private fun JSONObject.optText(name: String): String? = opt(name)?.takeUnless { it == JSONObject.NULL }?.toString()

/**
 * Accepts either a JSON array or a delimited string. Blank array entries are dropped. A string is
 * split on an ASCII comma, a full-width comma or a pipe, then trimmed, and blank parts are
 * removed. For example, "fever，cough| " gives [fever, cough]. A missing key or any other type
 * gives an empty list.
 */
private fun JSONObject.optStringList(name: String): List<String> {
    val raw = opt(name)
    return when (raw) {
        is JSONArray -> buildList {
            for (index in 0 until raw.length()) {
                val value = raw.optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
        is String -> raw.split(',', '，', '|').map { it.trim() }.filter { it.isNotBlank() }
        else -> emptyList()
    }
}

/**
 * Central repository that keeps app state and talks to the APIs.
 *
 * Keeps per-group state in Compose snapshot collections keyed by groupId, so screens reading these
 * maps and lists recompose when an entry changes.
 *
 * Holds the session-scoped group and history state and issues the REST calls. After each write it
 * reloads affected data, so local state follows the server rather than being patched
 * optimistically.
 */
class AppRepository(private val context: Context) {
    /**
     * Every collaborator, including push and MQTT calls, gets the application context rather than
     * the context passed to the constructor.
     */
    private val appContext = context.applicationContext
    private val apiClient = ApiClient(appContext)
    private val authStorage = AuthStorage(appContext)
    /**
     * MQTT callbacks are posted through this handler, so the snapshot state below is changed on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Group ids already subscribed over MQTT. subscribeGroupRealtime adds to this set and skips
     * ids already in it. logout unsubscribes each id before clearing the set.
     */
    private val subscribedRealtimeGroups = linkedSetOf<String>()
    /**
     * User ids for which loadAfterLogin has already run. loadAfterLoginOnce uses this set to run
     * the load once per user until logout clears it.
     */
    private val afterLoginLoadedUserIds = linkedSetOf<Long>()
    /**
     * Group ids whose realtime bundle has been loaded. ensureGroupRealtimeBundle reads it to
     * choose between a full load and a resubscribe only.
     */
    private val loadedRealtimeBundleGroupIds = linkedSetOf<String>()

    /**
     * Null means signed out, and most loaders then return early. The value is restored from
     * storage at construction and replaced by login, register or scan-join.
     */
    var session by mutableStateOf<UserSession?>(null)
        private set
    /**
     * authLoading and authError are written only by login, register and scanRegisterJoin. The flag
     * is true while a request runs. The error holds the last failure message and is cleared at the
     * start of each attempt.
     */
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
    /**
     * Holds the message of the latest failed background load. Loaders store the message here
     * instead of throwing, and nothing in this class sets it back to null.
     */
    var lastDataError by mutableStateOf<String?>(null)
        private set
    /**
     * upsertGroup picks between these two lists by isActive. findGroup searches the active list
     * before the history list.
     */
    private val groupsState = mutableStateListOf<TourGroup>()
    private val historiesState = mutableStateListOf<TourGroup>()
    /**
     * Per-group maps keyed by group id; chats are keyed by conversation id. Loaders replace each
     * value with a fresh snapshot list rather than editing it, and readers hand out copies via
     * toList.
     */
    private val alertsState = mutableStateMapOf<String, SnapshotStateList<SafetyAlert>>()
    private val conversationsState = mutableStateListOf<ConversationPreview>()
    private val chatsState = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    private val itineraryState = mutableStateMapOf<String, SnapshotStateList<ItineraryItem>>()
    private val healthReportsState = mutableStateMapOf<String, SnapshotStateList<HealthReport>>()
    private val lectureState = mutableStateMapOf<String, LectureContent>()
    private val lectureChatState = mutableStateMapOf<String, SnapshotStateList<LectureChatItem>>()
    /**
     * The group the guide has picked. currentGuideGroup falls back to the first active group when
     * this is null or no longer active.
     */
    var selectedGuideGroupId by mutableStateOf<String?>(null)
        private set
    /**
     * The group the signed-in user belongs to as a tourist. currentTouristGroup resolves it
     * through findGroup, so it can point into either list.
     */
    var touristGroupId by mutableStateOf<String?>(null)
        private set

    /**
     * The session is restored during construction, so the first reader already sees a signed-in
     * user if storage holds one.
     */
    init {
        restoreSessionFromStorage()
    }

    /**
     * These are read-only List views over the snapshot lists, and reads through them still
     * register with Compose.
     */
    val groups: List<TourGroup> get() = groupsState
    val conversations: List<ConversationPreview> get() = conversationsState
    val historicalGroups: List<TourGroup> get() = historiesState

    /**
     * Rebuilds the session only when the token, user id and last login name are all stored; if any
     * one is missing, session stays null. Optional fields may be null, and the display name falls
     * back to the login name.
     */
    private fun restoreSessionFromStorage() {
        val token = authStorage.getToken() ?: return
        val userId = authStorage.getUserId() ?: return
        val loginName = authStorage.getLastLoginName() ?: return
        val nickname = authStorage.getNickname()
        val realName = authStorage.getRealName()
        val mobile = authStorage.getMobile()
        val roleCode = authStorage.getRoleCode()
        session = UserSession(
            account = loginName,
            userId = userId,
            displayName = chooseDisplayName(nickname, realName, mobile, loginName),
            nickname = nickname,
            realName = realName,
            mobile = mobile,
            role = parseRole(roleCode),
            roleCode = roleCode,
            roleName = authStorage.getRoleName(),
            orgId = authStorage.getOrgId(),
            orgName = authStorage.getOrgName(),
            token = token,
        )
        // The cached push token is uploaded only once the privacy agreement is accepted. The same
        // check is made after login and after registration.
        if (PrivacyConsentStore.isAccepted(appContext)) {
            PushTokenUploader.uploadCachedTokenAsync(appContext)
        }
    }

    /**
     * Returns null and sets authError when the agreement box is not ticked or any step fails. On
     * success it persists the session, publishes it and returns it wrapped in LoginResult. The
     * trimmed account is used for the request and for storage, while the password is sent
     * unchanged.
     */
    suspend fun login(account: String, password: String, accepted: Boolean): LoginResult? {
        if (!accepted) {
            authError = "请先勾选隐私协议"
            return null
        }
        authLoading = true
        authError = null
        return try {
            val normalizedAccount = account.trim()
            // An account of exactly 11 digits is sent as a mobile login and anything else as a
            // username (see guessLoginType). Device id, OS and app version are fixed values.
            val payload = JSONObject()
                .put("loginType", guessLoginType(normalizedAccount))
                .put("loginName", normalizedAccount)
                .put("password", password)
                .put("deviceId", "native-android-device")
                .put("deviceOs", "android")
                .put("appVersion", "1.0.0")

            val response = apiClient.post("/api/auth/login", payload)
            // requireSuccess throws on a failed reply, and a missing data object throws here. Both
            // cases land in the catch below and become authError.
            val data = response.requireSuccess("登录失败").optObject("data") ?: error("登录数据为空")
            // A reply without userId gives 0 instead of failing.
            val userId = data.optLong("userId", 0L)
            // Blank text fields become null so the display-name chain skips them, and an orgId of
            // 0 or less becomes null. mapSession, used by register and scan-join, applies the same
            // rules.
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
            // Storage is written before session is published, so a restart from this point on
            // restores the same session.
            authStorage.saveLogin(
                token = userSession.token,
                userId = userSession.userId,
                loginName = normalizedAccount,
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
            // An exception without a message falls back to the generic login-failure text.
            authError = error.message ?: "登录失败"
            null
        } finally {
            authLoading = false
        }
    }

    /**
     * Registers with only the trimmed real name and mobile, then signs in with the returned
     * session. It follows the same consent, loading and error rules as login.
     */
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
            val data = response.requireSuccess("注册失败").optObject("data") ?: error("注册数据为空")
            // The trimmed mobile becomes the account when the reply has no mobile. It is also the
            // last fallback for the display name.
            val userSession = mapSession(data, mobile.trim())
            saveSessionAfterAuth(userSession)
            LoginResult(userSession)
        } catch (error: Exception) {
            authError = error.message ?: "注册失败"
            null
        } finally {
            authLoading = false
        }
    }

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
            // A missing groupId or one of 0 or less becomes null. That sends the flow to the
            // general loadAfterLogin branch below.
            val joinedGroupId = data.optLong("groupId", 0L).takeIf { it > 0L }?.toString()
            val joinedGroupName = extractGroupDisplayName(data)
            val result = LoginResult(mapSession(sessionData, mobile.trim()))
            saveSessionAfterAuth(result.session)
            // The order of steps matters here. The tourist group is set first, then the group
            // lists are reloaded. Next the joined group is made active under its returned name,
            // then selected and its bundle loaded. The reload can leave the group out or move it
            // to history, and upsertJoinedGroupBasic repairs that.
            if (!joinedGroupId.isNullOrBlank()) {
                touristGroupId = joinedGroupId
                authStorage.saveActiveGroup(joinedGroupId, true)
                loadGuideGroups()
                upsertJoinedGroupBasic(joinedGroupId, joinedGroupName)
                forceSelectTouristGroup(joinedGroupId)
                loadConversations()
            } else {
                loadAfterLogin()
            }
            result
        } catch (err: Exception) {
            authError = err.message ?: "扫码入团失败"
            null
        } finally {
            authLoading = false
        }
    }

    /**
     * Builds a session from an auth reply. The account is the reply's mobile, or the fallback when
     * that is blank. As in login, blank strings become null, an orgId of 0 or less becomes null,
     * and userId defaults to 0.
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

    /**
     * Persists and publishes a session in the same order as login: storage first, then the
     * observable session, then the consent-gated push token upload.
     */
    private fun saveSessionAfterAuth(session: UserSession) {
        authStorage.saveLogin(
            token = session.token,
            userId = session.userId,
            loginName = session.account,
            nickname = session.nickname,
            realName = session.realName,
            mobile = session.mobile,
            roleCode = session.roleCode,
            roleName = session.roleName,
            orgId = session.orgId,
            orgName = session.orgName,
        )
        this.session = session
        // 已同意隐私协议时，登录成功后上传缓存的推送 token
        if (PrivacyConsentStore.isAccepted(appContext)) {
            PushTokenUploader.uploadCachedTokenAsync(appContext)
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
            apiClient.post("/api/auth/logout", JSONObject())
        } catch (_: Exception) {
            // 请求失败也继续退出
        }
        // 注销失败也不阻断本地清理
        runCatching {
            // 在 IO 线程执行阻塞注销
            withContext(Dispatchers.IO) {
                PushTokenUploader.unregisterCachedTokenBlocking(appContext)
            }
        }.onFailure { e ->
            Log.e("AppRepository", "退出登录注销 Push Token 失败", e)
        }
        // The group topics are dropped while the stored user still identifies the MQTT connection.
        withContext(Dispatchers.IO) {
            subscribedRealtimeGroups.forEach { MqttRealtimeClient.unsubscribeGroup(appContext, it) }
            MqttRealtimeClient.disconnect()
        }
        // Local state is cleared only after the network and MQTT steps have finished. Every map,
        // list and id set is emptied, along with the selections and the QR info. profileInfo and
        // lastDataError keep their values.
        authStorage.clearSession()
        session = null
        selectedGuideGroupId = null
        touristGroupId = null
        // Clearing the loaded-user set lets loadAfterLoginOnce run again on the next sign-in, even
        // for the same user.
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
        currentQrInfo = null
    }

    /**
     * upsertGroup normally keeps only active groups in groupsState. applyMqttGroupState can set
     * isActive to false in place, though, so this filter still matters.
     */
    fun activeGuideGroups(): List<TourGroup> = groupsState.filter { it.isActive }

    /**
     * Returns the selected group if it is still active, otherwise the first active group, or null
     * when there is none. For example, with active groups A and B and selectedGuideGroupId = C, A
     * is returned.
     */
    fun currentGuideGroup(): TourGroup? {
        val active = activeGuideGroups()
        if (active.isEmpty()) return null
        return active.firstOrNull { it.id == selectedGuideGroupId } ?: active.first()
    }

    fun currentTouristGroup(): TourGroup? = touristGroupId?.let { findGroup(it) }

    /**
     * Looks for the signed-in user by id among the tourist group's members. If the user is not
     * there, it returns the first member who is not a guide, which can be a different person.
     */
    fun currentTouristMember(): GroupMember? {
        val group = currentTouristGroup() ?: return null
        val currentUserId = session?.userId?.toString()
        return group.members.firstOrNull { it.id == currentUserId } ?: group.members.firstOrNull { !it.isGuide }
    }

    /**
     * A group id present in both lists resolves to the active copy, because the active list is
     * searched first.
     */
    fun findGroup(groupId: String?): TourGroup? {
        return groupsState.firstOrNull { it.id == groupId } ?: historiesState.firstOrNull { it.id == groupId }
    }

    /**
     * Returns a copy, so later replacements or MQTT updates do not change a list the caller
     * already holds.
     */
    fun alertsForGroup(groupId: String): List<SafetyAlert> = alertsState[groupId]?.toList().orEmpty()

    /**
     * Keeps open alerts only and drops the signed-in user's own lost-contact alerts.
     * allActiveAlerts below applies the same two filters across every group.
     */
    fun activeAlertsForGroup(groupId: String): List<SafetyAlert> = alertsForGroup(groupId)
        .filterNot { it.resolved }
        .filterNot { isSelfLostContactAlert(it) }

    fun allActiveAlerts(): List<SafetyAlert> = alertsState.values
        .flatMap { it.toList() }
        .filterNot { it.resolved }
        .filterNot { isSelfLostContactAlert(it) }

    /** Members of the group with an open lost-contact alert (the signed-in user's own is not shown to him). */
    fun lostContactMemberIds(groupId: String): Set<String> =
        activeAlertsForGroup(groupId).filter(::isLostContactAlert).map { it.memberId }.toSet()

    // Lost-contact alerts about the signed-in user are not shown to that user.
    private fun isSelfLostContactAlert(alert: SafetyAlert): Boolean {
        val currentUserId = session?.userId?.toString() ?: return false
        return isLostContactAlert(alert) && alert.memberId == currentUserId
    }

    /**
     * An alert counts as lost-contact by its type or, failing that, by Chinese keywords: "offline"
     * or "lost contact" in the title, "not reported" or "lost contact" in the message. mapAlert
     * lets the type fall back to the title, so REST alerts without a type can still match.
     */
    private fun isLostContactAlert(alert: SafetyAlert): Boolean =
        alert.type == "lost_contact" || alert.title.contains("离线") || alert.title.contains("失联") || alert.message.contains("未上报") || alert.message.contains("失联")

    /**
     * The count shown on a group card. For example, three open alerts of which one is the viewer's
     * own lost-contact alert give 2.
     */
    private fun visibleOpenAlertCount(alerts: List<SafetyAlert>): Int = alerts.count { !it.resolved && !isSelfLostContactAlert(it) }

    fun chatMessages(conversationId: String): List<ChatMessage> = chatsState[conversationId]?.toList().orEmpty()

    fun itineraryForGroup(groupId: String): List<ItineraryItem> = itineraryState[groupId]?.toList().orEmpty()

    fun healthReportsForGroup(groupId: String): List<HealthReport> = healthReportsState[groupId]?.toList().orEmpty()

    /**
     * Prefers the signed-in user's report, otherwise the group's first report, which may belong to
     * someone else. submitHealthReport puts the user's newest report at index 0, so this finds it
     * first.
     */
    fun latestMyHealthReport(groupId: String): HealthReport? {
        val currentUserId = session?.userId?.toString() ?: return null
        return healthReportsForGroup(groupId).firstOrNull { it.userId == currentUserId } ?: healthReportsForGroup(groupId).firstOrNull()
    }

    fun lectureForGroup(groupId: String): LectureContent? = lectureState[groupId]

    fun lectureChatsForGroup(groupId: String): List<LectureChatItem> = lectureChatState[groupId]?.toList().orEmpty()

    /**
     * Persists the choice via saveActiveGroup. The id is not checked against the active list, and
     * currentGuideGroup falls back when it is stale.
     */
    fun selectGuideGroup(groupId: String) {
        selectedGuideGroupId = groupId
        authStorage.saveActiveGroup(groupId, true)
    }

    /**
     * Runs loadAfterLogin at most once per user id until logout. A repeated add returns false, and
     * with no session nothing happens.
     */
    suspend fun loadAfterLoginOnce() {
        val userId = session?.userId ?: return
        if (!afterLoginLoadedUserIds.add(userId)) return
        loadAfterLogin()
    }

    /**
     * Also records the user id, so a later loadAfterLoginOnce call skips. Without a session only
     * loadConversations is called, and that also returns at once because it needs a session.
     */
    suspend fun loadAfterLogin() {
        session?.userId?.let { afterLoginLoadedUserIds += it }
        if (session == null) {
            loadConversations()
            return
        }
        // A tourist group already chosen in this process, for example by a join just before, is
        // kept and reselected. Otherwise the server's current group decides. A blank id counts as
        // none.
        val startupTouristGroupId = touristGroupId?.takeIf { it.isNotBlank() }
        loadGuideGroups()
        if (startupTouristGroupId == null) {
            loadTouristCurrentGroup()
            currentTouristGroup()?.let { loadGroupRealtimeBundle(it.id) }
        } else {
            touristGroupId = startupTouristGroupId
            authStorage.saveActiveGroup(startupTouristGroupId, true)
            loadTouristCurrentGroup(keepExistingSelection = true)
            forceSelectTouristGroup(startupTouristGroupId)
        }
        // The guide group's bundle is loaded here only when it differs from the tourist group,
        // whose bundle was loaded above.
        currentGuideGroup()?.let {
            if (it.id != touristGroupId) {
                loadGroupRealtimeBundle(it.id)
            }
        }
        loadConversations()
    }

    /**
     * Fetches the user's groups from the first candidate endpoint that succeeds and splits them
     * into active and history using mapGroupSummary's isActive. The active list is replaced
     * outright, while history is merged. Then the guide selection is repaired and its bundle
     * loaded. On failure the message goes to lastDataError and both lists stay as they were.
     */
    suspend fun loadGuideGroups() {
        val session = session ?: return
        guideLoading = true
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/guide/groups/options" to mapOf("guideUserId" to session.userId),
                    "/api/groups/options" to mapOf("userId" to session.userId),
                    "/api/groups/created" to mapOf("creatorUserId" to session.userId),
                    "/api/groups/mine" to mapOf("userId" to session.userId),
                )
            ).requireSuccess("查询团队失败")
            val data = response.optObject("data")
            // Groups may sit under data.groups or anywhere extractArray looks. A reply with no
            // array leaves both new lists empty, which clears the active groups.
            val items = data?.optArraySafe("groups")
                ?: response.extractArray("groups", "list", "records")
            val active = mutableListOf<TourGroup>()
            val history = mutableListOf<TourGroup>()
            if (items != null) {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val group = mapGroupSummary(item)
                    if (group.isActive) active += group else history += group
                }
            }
            groupsState.clear()
            groupsState.addAll(active)
            historiesState.removeAll { historyItem -> active.any { it.id == historyItem.id } }
            // Groups now active are removed from history first. Among the rest, an existing
            // history entry wins over a fresh one with the same id, so its older fields stay.
            historiesState.addAll(history.filter { item -> historiesState.none { it.id == item.id } })
            val selected = selectedGuideGroupId
            // Keeps the guide's selection only while it is still an active group. Otherwise it
            // picks the first active group, or null.
            if (selected == null || active.none { it.id == selected }) {
                selectedGuideGroupId = active.firstOrNull()?.id
            }
            val currentGroup = currentGuideGroup()
            // The stored active group follows the guide selection. With no active group it stores
            // null with the flag false.
            authStorage.saveActiveGroup(currentGroup?.id, currentGroup != null)
            currentGroup?.let { loadGroupRealtimeBundle(it.id) }
        } catch (error: Exception) {
            lastDataError = error.message
        } finally {
            guideLoading = false
        }
    }

    /**
     * Same request as loadMemberLocations; the user's role decides which query parameter is sent.
     */
    suspend fun loadGuideMemberLocations(groupId: String) {
        loadMemberLocations(groupId)
    }

    /**
     * Replaces the group's member list with the server's, merged with known positions by
     * replaceGroupMembers. A guide whose reply has no guide entry gets a synthetic entry at the
     * front: id "guide-" plus the user id, full battery, zero distance. An empty result changes
     * nothing. If the user is this group's tourist and is missing from the members, the group is
     * dropped locally.
     */
    suspend fun loadMemberLocations(groupId: String) {
        val session = session ?: return
        try {
            val response = apiClient.get(
                "/api/location/$groupId/member-locations",
                if (session.role == UserRole.GUIDE) mapOf("guideUserId" to session.userId) else mapOf("userId" to session.userId),
            ).requireSuccess("查询成员位置失败")
            val items = response.extractArray("members", "locations", "list")
            val members = mutableListOf<GroupMember>()
            if (items != null) {
                for (index in 0 until items.length()) {
                    val member = items.optJSONObject(index)?.let(::mapMemberLocation) ?: continue
                    members += member
                }
                // The synthetic guide is added only when the reply had an array. A reply with no
                // array leaves members empty.
                if (members.none { it.isGuide } && session.role == UserRole.GUIDE) {
                    members.add(0, GroupMember(
                        id = "guide-${session.userId}",
                        name = session.displayName,
                        role = UserRole.GUIDE,
                        distanceMeters = 0,
                        online = true,
                        isGuide = true,
                        signedIn = false,
                        confirmed = false,
                        outsideFence = false,
                        phone = session.mobile.orEmpty(),
                        batteryPercent = 100,
                        lastSeenLabel = "刚刚",
                    ))
                }
            }
            // Entries with neither id nor name are dropped. Duplicates collapse by id, or by name
            // when the id is blank, and the first occurrence wins.
            val cleaned = members
                .filter { it.id.isNotBlank() || it.name.isNotBlank() }
                .distinctBy { member -> if (member.id.isNotBlank()) member.id else "name:${member.name}" }
            if (cleaned.isNotEmpty()) {
                replaceGroupMembers(groupId, cleaned)
                val selfUserId = session?.userId?.toString()
                // removePrefix lets the synthetic guide id match the user id, so a guide viewing
                // their own group is not treated as removed. For example, member id guide-42
                // matches user 42.
                if (
                    selfUserId != null &&
                    touristGroupId == groupId &&
                    cleaned.none { it.id.removePrefix("guide-") == selfUserId }
                ) {
                    // Only groupsState and the alert map lose the group. historiesState and the
                    // other per-group maps keep their entries.
                    touristGroupId = null
                    authStorage.saveActiveGroup(null, false)
                    groupsState.removeAll { it.id == groupId }
                    alertsState.remove(groupId)
                    lastDataError = "你已被移出该团队"
                }
            }
        } catch (error: Exception) {
            lastDataError = error.message
        }
    }

    /**
     * Asks the server for the user's current tourist group. When there is one, it is upserted and
     * selected, unless keepExistingSelection is set and a tourist group already exists, in which
     * case that id stays. With no active group, the selection is cleared only when
     * keepExistingSelection is false.
     */
    suspend fun loadTouristCurrentGroup(keepExistingSelection: Boolean = false) {
        val session = session ?: return
        touristLoading = true
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/tourist/current-group" to mapOf("userId" to session.userId),
                    "/api/groups/current" to mapOf("userId" to session.userId),
                    "/api/groups/joined/current" to mapOf("userId" to session.userId),
                )
            ).requireSuccess("查询当前团队失败")
            val data = response.optObject("data")
            val group = data?.optObject("group")
            // Either the explicit flag or a group object counts as an active group. A flag of true
            // without a group object changes nothing, because the let below is skipped.
            val hasActiveGroup = data?.optBoolean("hasActiveGroup") == true || group != null
            if (hasActiveGroup) {
                group?.let {
                    val mapped = mapGroupSummary(it)
                    upsertGroup(mapped)
                    val nextSelected = if (keepExistingSelection && !touristGroupId.isNullOrBlank()) {
                        touristGroupId!!
                    } else {
                        mapped.id
                    }
                    touristGroupId = nextSelected
                    authStorage.saveActiveGroup(nextSelected, true)
                    // The kept selection may not be in either list yet, so a placeholder is added
                    // before its bundle is loaded.
                    if (findGroup(nextSelected) == null) {
                        ensureJoinedGroupPlaceholder(nextSelected)
                    }
                    loadGroupRealtimeBundle(nextSelected)
                }
            } else if (!keepExistingSelection) {
                touristGroupId = null
                authStorage.saveActiveGroup(null, false)
            }
        } catch (error: Exception) {
            lastDataError = error.message
        } finally {
            touristLoading = false
        }
    }

    // Loads the full bundle the first time a group is seen; afterwards only resubscribes.
    suspend fun ensureGroupRealtimeBundle(groupId: String) {
        if (groupId.isBlank()) return
        if (loadedRealtimeBundleGroupIds.add(groupId)) {
            loadGroupRealtimeBundle(groupId)
        } else {
            // subscribeGroupRealtime skips groups it has already subscribed, so this branch does
            // nothing for a group that is still subscribed.
            subscribeGroupRealtime(groupId)
        }
    }

    /**
     * Marks the group as loaded, subscribes it to MQTT and then runs the five loaders one after
     * another. Each loader catches its own errors, so one failed request does not stop the rest.
     */
    suspend fun loadGroupRealtimeBundle(groupId: String) {
        loadedRealtimeBundleGroupIds.add(groupId)
        extrasLoading = true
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

    /**
     * Creates a group via the first endpoint that succeeds and inserts the result locally without
     * reloading. One user id fills the guide, creator and owner fields. For an all-day schedule
     * the daily times are sent as JSON null. Errors propagate to the caller.
     */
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

        val json = firstSuccessfulPost(
                paths = listOf("/api/guide/groups", "/api/groups", "/api/groups/create", "/api/creator/groups"),
                body = body
            ).requireSuccess(
            "创建团队失败"
        )
        val data = json.optObject("data") ?: JSONObject()
        // With no id in the reply, the current time in milliseconds becomes the local id.
        val createdId = data.optText("id") ?: data.optText("groupId") ?: System.currentTimeMillis().toString()
        // Name and people fields take the server's values when present, otherwise the draft's
        // values or the user's display name. Schedule and threshold fields always come from the
        // draft. The positional arguments are timezoneName, isActive, members, memberCount and
        // signedCount, in that order.
        val created = TourGroup(
            id = createdId,
            groupCode = data.optString("groupNo").ifBlank { data.optString("groupCode") },
            name = data.optString("groupName").ifBlank { draft.groupName },
            guideName = data.optString("guideName").ifBlank { displayName },
            ownerName = data.optString("ownerName").ifBlank { data.optString("creatorName") }.ifBlank { displayName },
            safeRadiusMeters = draft.radiusMeters,
            tripStartDate = draft.tripStartDate,
            tripEndDate = draft.tripEndDate,
            totalLimit = draft.memberLimit,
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
        // isActive is true, so upsertGroup puts the new group at the front of the active list. It
        // also becomes the guide selection, and the tourist group when none is set.
        upsertGroup(created)
        selectedGuideGroupId = created.id
        if (touristGroupId == null) touristGroupId = created.id
        authStorage.saveActiveGroup(created.id, true)
        return created
    }

    /**
     * Sends the same body as createGroup, but only to the guide endpoint. It then reloads both the
     * guide view and the tourist view, so the edited group is read back from the server.
     */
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

        apiClient.put("/api/guide/groups/$groupId", body).requireSuccess("修改失败")
        loadGuideGroups()
        loadTouristCurrentGroup()
    }

    /**
     * Returns null without a session or when the reply has no data object; request failures
     * propagate. The group name falls back to the local group's name, and the content falls back
     * to a url field. The result is also kept in currentQrInfo.
     */
    suspend fun loadGroupQr(groupId: String): GroupQrInfo? {
        val userId = session?.userId ?: return null
        qrLoading = true
        try {
            val json = firstSuccessfulGet(
                    listOf(
                        "/api/guide/groups/$groupId/join-qr" to mapOf("guideUserId" to userId, "creatorUserId" to userId, "userId" to userId),
                        "/api/groups/$groupId/join-qr" to mapOf("userId" to userId),
                        "/api/groups/$groupId/qr" to mapOf("userId" to userId)
                    )
                ).requireSuccess(
                "获取二维码失败"
            )
            val data = json.optObject("data") ?: return null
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

    /**
     * Parses the scanned text into a group id and token, posts the join, and then follows the same
     * order as scan-join. That order is: set and store the tourist group, reload the lists, mark
     * the group active under its returned name, select it and load its bundle, then refresh
     * conversations. Invalid content throws; a signed-out user gets null.
     */
    suspend fun joinGroup(rawInput: String): TourGroup? {
        val session = session ?: return null
        val userId = session.userId
        val (groupId, token) = parseJoinContent(rawInput) ?: throw IllegalStateException("二维码内容无效")
        val groupIdText = groupId.toString()
        val payload = JSONObject()
            .put("userId", userId)
            .put("groupId", groupId)
            .put("token", token)
        val response = apiClient.post("/api/groups/join", payload)
        val data = response.requireSuccess("加入团队失败").optObject("data")
        // A reply without data gives an empty name, so any current name or the placeholder name is
        // kept.
        val joinedGroupName = extractGroupDisplayName(data ?: JSONObject())

        touristGroupId = groupIdText
        authStorage.saveActiveGroup(groupIdText, true)
        loadGuideGroups()
        upsertJoinedGroupBasic(groupIdText, joinedGroupName)

        forceSelectTouristGroup(groupIdText)
        loadConversations()
        return findGroup(groupIdText) ?: currentTouristGroup()
    }

    /**
     * Selects and persists the group, and makes sure it exists locally before its bundle loads.
     * Lookups then find at least a placeholder.
     */
    private suspend fun forceSelectTouristGroup(groupId: String) {
        if (groupId.isBlank()) return
        touristGroupId = groupId
        authStorage.saveActiveGroup(groupId, true)
        if (findGroup(groupId) == null) ensureJoinedGroupPlaceholder(groupId)
        loadGroupRealtimeBundle(groupId)
    }

    /**
     * Moves a known group into the active list. The given name is taken only when the current name
     * is blank or still the placeholder name. For example, a placeholder joined as "Group A"
     * becomes Group A, while a group already named B keeps B. An unknown group gets a placeholder.
     */
    private fun upsertJoinedGroupBasic(groupId: String, groupName: String) {
        if (groupId.isBlank()) return
        val display = groupName.trim()
        val existing = findGroup(groupId)
        if (existing != null) {
            val updated = if (display.isNotBlank() && (existing.name.isBlank() || existing.name == "已加入团队")) {
                existing.copy(name = display, isActive = true)
            } else {
                existing.copy(isActive = true)
            }
            // The history copy is removed first so only one copy remains. upsertGroup then places
            // the group in groupsState because isActive is true.
            historiesState.removeAll { it.id == groupId }
            upsertGroup(updated)
        } else {
            ensureJoinedGroupPlaceholder(groupId, display)
        }
    }

    /**
     * Does nothing if the group exists. The placeholder is selected, has a safe radius of 200
     * and zero counts until real data replaces it.
     */
    private fun ensureJoinedGroupPlaceholder(groupId: String, groupName: String = "") {
        if (findGroup(groupId) != null) return
        upsertGroup(
            TourGroup(
                id = groupId,
                groupCode = "",
                name = groupName.ifBlank { "已加入团队" },
                guideName = "",
                ownerName = "",
                safeRadiusMeters = 200,
                tripStartDate = "",
                tripEndDate = "",
                totalLimit = 0,
                note = "",
                scheduleType = ScheduleType.ALL_DAY,
                dailyStartTime = "",
                dailyEndTime = "",
                warnAfterSeconds = 0,
                alertAfterSeconds = 0,
                cooldownSeconds = 0,
                timezoneName = "Asia/Shanghai",
                isActive = true,
                members = emptyList(),
                memberCount = 0,
                signedCount = 0,
                status = "active"
            )
        )
    }

    /**
     * Replaces the group's alerts with the server list and updates the group's visible alert
     * count. On failure the previous alerts stay.
     */
    suspend fun loadAlerts(groupId: String) {
        val session = session ?: return
        val userId = session.userId
        try {
            val response = apiClient.get("/api/alerts/groups/$groupId", mapOf("viewerUserId" to userId))
            val data = response.requireSuccess("查询告警失败")
            val list = mutableStateListOf<SafetyAlert>()
            data.extractArray("alerts", "list")?.let { array ->
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { item -> list.add(mapAlert(groupId, item)) }
                }
            }
            // A new list object is stored rather than editing the old one, so the map entry
            // changes as a whole.
            alertsState[groupId] = list
            updateGroupAlertCount(groupId, visibleOpenAlertCount(list))
        } catch (exception: Exception) {
            lastDataError = exception.message
        }
    }

    /**
     * Closes an alert by id with an empty note, then reloads the first group whose loaded alerts
     * contain that id. If no loaded group has it, nothing is reloaded. Failures propagate to the
     * caller.
     */
    suspend fun resolveAlert(alertId: String) {
        val session = session ?: error("未登录")
        val userId = session.userId
        val payload = JSONObject().put("userId", userId).put("note", "")
        val response = apiClient.post("/api/alerts/$alertId/close", payload)
        response.requireSuccess("关闭告警失败")
        // Reload the alerts of the group that contained the closed alert.
        alertsState.keys.firstOrNull { key -> alertsState[key]?.any { it.id == alertId } == true }?.let { groupId ->
            loadAlerts(groupId)
        }
    }

    /**
     * Acknowledging sends the same close request as resolving.
     */
    suspend fun acknowledgeAlert(alertId: String) = resolveAlert(alertId)

    // Loads the group list when the group is not known yet, then the group's members and alerts.
    suspend fun refreshSingleGroupDetail(groupId: String) {
        if (findGroup(groupId) == null) loadGuideGroups()
        loadGroupRealtimeBundle(groupId)
    }

    /**
     * Reloads the guide group list, which also merges history, and then the tourist's history.
     */
    suspend fun loadGroupHistory() {
        loadGuideGroups()
        loadTouristHistoryGroups()
    }

    /**
     * Loads the user's past groups, marks each one inactive whatever its status, and merges them
     * into history. An id already present is replaced in place, and new ids are appended. Failures
     * only set lastDataError.
     */
    private suspend fun loadTouristHistoryGroups() {
        val session = session ?: return
        val userId = session.userId
        val attempts = listOf(
            "/api/tourist/groups/history" to mapOf("userId" to userId),
            "/api/groups/history" to mapOf("userId" to userId)
        )

        runCatching {
            val response = firstSuccessfulGet(attempts)
            val data = response.requireSuccess("查询历史团队失败")
            val groups = data.extractArray("groups", "history", "list")
            val loaded = mutableListOf<TourGroup>()
            if (groups != null) {
                for (index in 0 until groups.length()) {
                    val item = groups.optJSONObject(index) ?: continue
                    val group = mapGroupSummary(item).copy(isActive = false)
                    loaded.add(group)
                }
            }

            // Merge loaded groups into the existing history, replacing entries with the same id.
            val merged = mutableListOf<TourGroup>()
            merged.addAll(historiesState)
            loaded.forEach { group ->
                val existingIndex = merged.indexOfFirst { it.id == group.id }
                if (existingIndex >= 0) merged[existingIndex] = group else merged.add(group)
            }
            // The merge is built on a copy, and the result is swapped in with clear followed by
            // addAll.
            historiesState.clear()
            historiesState.addAll(merged.distinctBy { it.id })
        }.onFailure { throwable ->
            lastDataError = throwable.message
        }
    }

    /**
     * Replaces the conversation list from the first endpoint that succeeds. A reply with no array
     * empties the list. On failure the old list stays.
     */
    suspend fun loadConversations() {
        val session = session ?: return
        val userId = session.userId
        messagesLoading = true
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/messages/conversations" to mapOf("userId" to userId),
                    "/api/chat/conversations" to mapOf("userId" to userId),
                    "/api/conversations" to mapOf("userId" to userId),
                )
            )
            val json = response.requireSuccess("查询消息失败")
            val items = json.extractArray("conversations", "list", "records") ?: JSONArray()
            conversationsState.clear()
            conversationsState += buildList {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.let { add(mapConversation(it)) }
                }
            }
        } catch (exception: Exception) {
            lastDataError = exception.message
        } finally {
            messagesLoading = false
        }
    }

    /**
     * Replaces the messages of one conversation and skips items that are not objects. On failure
     * any earlier messages stay.
     */
    suspend fun loadChatMessages(conversationId: String) {
        val session = session ?: return
        val userId = session.userId
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/messages/conversations/$conversationId/messages" to mapOf("userId" to userId),
                    "/api/chat/conversations/$conversationId/messages" to mapOf("userId" to userId),
                    "/api/messages/$conversationId" to mapOf("userId" to userId),
                )
            )
            val json = response.requireSuccess("查询聊天失败")
            val items = json.extractArray("messages", "list", "records") ?: JSONArray()
            val target = mutableStateListOf<ChatMessage>()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                target += mapChatMessage(conversationId, item)
            }
            chatsState[conversationId] = target
        } catch (exception: Exception) {
            lastDataError = exception.message
        }
    }

    /**
     * Blank text is ignored, and the text is sent trimmed. The server's echo is appended locally,
     * then conversations are reloaded to refresh the preview. Unlike the loaders, a failure is
     * both recorded and rethrown, so the caller can react.
     */
    suspend fun sendMessage(conversationId: String, text: String) {
        if (text.isBlank()) return
        val session = session ?: return
        val payload = JSONObject()
            .put("conversationId", conversationId)
            .put("senderUserId", session.userId)
            .put("content", text.trim())
            .put("messageType", "text")
        try {
            val response = firstSuccessfulPost(
                listOf(
                    "/api/messages/conversations/$conversationId/messages",
                    "/api/chat/conversations/$conversationId/messages",
                    "/api/messages/send",
                ),
                payload,
            )
            val data = response.requireSuccess("发送失败").optObject("data")
            val list = chatsState.getOrPut(conversationId) { mutableStateListOf() }
            // Fall back to a local message when the server does not echo the sent one
            list += data?.let { mapChatMessage(conversationId, it) } ?: ChatMessage(
                "msg-${System.currentTimeMillis()}",
                conversationId,
                session.displayName,
                text.trim(),
                "刚刚",
                true,
            )
            loadConversations()
        } catch (exception: Exception) {
            lastDataError = exception.message
            throw exception
        }
    }

    /**
     * The itinerary request carries no user parameter. On failure an empty list is stored only if
     * the group had none. Screens then find a list, while any earlier data is kept.
     */
    suspend fun loadItinerary(groupId: String) {
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/groups/$groupId/itinerary" to emptyMap(),
                    "/api/itinerary/groups/$groupId" to emptyMap(),
                    "/api/travel/groups/$groupId/itinerary" to emptyMap(),
                )
            )
            val json = response.requireSuccess("查询行程失败")
            val items = json.extractArray("itinerary", "items", "list", "records") ?: JSONArray()
            itineraryState[groupId] = mutableStateListOf<ItineraryItem>().apply {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.let { add(mapItinerary(groupId, it)) }
                }
            }
        } catch (exception: Exception) {
            if (itineraryState[groupId] == null) itineraryState[groupId] = mutableStateListOf()
            lastDataError = exception.message
        }
    }

    /**
     * Unlike loadItinerary this needs a session. It uses the same fallback of storing an empty
     * list on a failure when the group has none yet.
     */
    suspend fun loadHealthReports(groupId: String) {
        val session = session ?: return
        val userId = session.userId
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/health/groups/$groupId/reports" to mapOf("userId" to userId),
                    "/api/health-reports/groups/$groupId" to mapOf("userId" to userId),
                    "/api/groups/$groupId/health-reports" to mapOf("userId" to userId),
                )
            )
            val json = response.requireSuccess("查询健康表失败")
            val items = json.extractArray("reports", "healthReports", "list", "records") ?: JSONArray()
            healthReportsState[groupId] = mutableStateListOf<HealthReport>().apply {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.let { add(mapHealthReport(groupId, it)) }
                }
            }
        } catch (exception: Exception) {
            if (healthReportsState[groupId] == null) healthReportsState[groupId] = mutableStateListOf()
            lastDataError = exception.message
        }
    }

    /**
     * Submits the report and then puts it at the front of the group's list after removing the
     * user's older reports. The status goes out under two keys, and errors propagate. The returned
     * report is the mapped one, while the stored copy has the user's id and display name forced
     * onto it.
     */
    suspend fun submitHealthReport(groupId: String, status: String, temperature: String, symptoms: List<String>, remark: String): HealthReport? {
        val session = session ?: return null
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
        val data = response.requireSuccess("提交健康表失败").optObject("data") ?: body
        // A mapped request body has no id field, so mapHealthReport gives it a time-based id.
        val report = mapHealthReport(groupId, data)
        val groupReports = healthReportsState.getOrPut(groupId) { mutableStateListOf() }
        groupReports.removeAll { it.userId == session.userId.toString() }
        groupReports.add(0, report.copy(userId = session.userId.toString(), userName = session.displayName))
        return report
    }

    /**
     * The lecture may arrive under data or at the top level. mapLecture takes its fields from the
     * first item of any list it finds. On failure the previous lecture stays.
     */
    suspend fun loadLectureContent(groupId: String) {
        try {
            val response = firstSuccessfulGet(
                listOf(
                    "/api/groups/$groupId/lectures" to emptyMap(),
                    "/api/lectures/groups/$groupId" to emptyMap(),
                    "/api/scenic/groups/$groupId/lecture" to emptyMap()
                )
            )
            val checked = response.requireSuccess("查询讲解失败")
            val data = checked.optObject("data") ?: checked
            lectureState[groupId] = mapLecture(groupId, data)
        } catch (e: Exception) {
            lastDataError = e.message
        }
    }

    /**
     * Returns null for a blank question or a signed-out user. The answer is read from answer,
     * content or reply in turn. The new item goes to the front of the group's lecture chat. Errors
     * propagate.
     */
    suspend fun askLectureAi(groupId: String, question: String): LectureChatItem? {
        if (question.isBlank()) return null
        val session = session ?: return null
        val body = JSONObject().put("groupId", groupId).put("userId", session.userId).put("question", question.trim())
        val response = firstSuccessfulPost(
            listOf(
                "/api/ai/lecture/chat",
                "/api/lectures/chat",
                "/api/scenic/lecture/chat"
            ), body
        )
        val checked = response.requireSuccess("智能讲解失败")
        val data = checked.optObject("data") ?: checked
        val item = LectureChatItem(
            id = data.optText("id") ?: "qa-${System.currentTimeMillis()}",
            question = question.trim(),
            answer = data.optString("answer").ifBlank { data.optString("content").ifBlank { data.optString("reply") } },
            timeLabel = formatDateTimeText(
                data.optString("createdAtLabel").ifBlank { data.optString("createdAt") }
                    .ifBlank { data.optString("serverTime") },
                "刚刚"
            )
        )
        lectureChatState.getOrPut(groupId) { mutableStateListOf() }.add(0, item)
        return item
    }

    /**
     * After a successful request, loadAfterLogin refreshes both the guide groups and the tourist's
     * current group. transferGroup, leaveGroup and finishGroup use the same reload.
     */
    suspend fun temporaryDismissGroup(groupId: String) {
        val session = session ?: error("未登录")
        val response =
            apiClient.post("/api/groups/$groupId/temporary-dismiss", JSONObject().put("operatorUserId", session.userId))
        response.requireSuccess("临时解散失败")
        loadAfterLogin()
    }

    /**
     * A target id that is not a number is sent as 0.
     */
    suspend fun transferGroup(groupId: String, targetUserId: String) {
        val session = session ?: error("未登录")
        val response = apiClient.post(
            "/api/groups/$groupId/transfer",
            JSONObject().put("operatorUserId", session.userId).put("targetUserId", targetUserId.toLongOrNull() ?: 0L)
        )
        response.requireSuccess("团队转交失败")
        loadAfterLogin()
    }

    suspend fun leaveGroup(groupId: String) {
        val session = session ?: error("未登录")
        val response =
            apiClient.post("/api/groups/$groupId/leave", JSONObject().put("operatorUserId", session.userId))
        response.requireSuccess("退团失败")
        loadAfterLogin()
    }

    /**
     * The member is removed locally first so the list changes at once. Then the group bundle
     * reloads the members from the server.
     */
    suspend fun kickMember(groupId: String, targetUserId: String) {
        val session = session ?: error("未登录")
        val response =
            apiClient.post("/api/groups/$groupId/members/$targetUserId/kick", JSONObject().put("operatorUserId", session.userId))
        response.requireSuccess("移出失败")
        removeMemberFromLocalGroup(groupId, targetUserId)
        loadGroupRealtimeBundle(groupId)
    }

    /**
     * Applies the update to both lists, since the group may sit in either one.
     */
    private fun removeMemberFromLocalGroup(groupId: String, targetUserId: String) {
        // Drops the member (matched with or without the "guide-" prefix) and recounts the group.
        fun update(group: TourGroup): TourGroup {
            if (group.id != groupId) {
                return group
            }
            // For example, targets 7 and guide-7 both remove a member whose id is 7 or guide-7.
            // memberCount and signedCount are then taken from the remaining members.
            val members = group.members.filterNot { member ->
                member.id == targetUserId ||
                    member.id.removePrefix("guide-") == targetUserId.removePrefix("guide-")
            }
            return group.copy(
                members = members,
                memberCount = members.size,
                signedCount = members.count { member -> member.signedIn },
            )
        }
        mutateList(groupsState) { group -> update(group) }
        mutateList(historiesState) { group -> update(group) }
    }

    /**
     * Sets or clears alert exemption for one member, then reloads the group's bundle so members
     * and alerts reflect the change.
     */
    suspend fun setMemberExempt(groupId: String, targetUserId: String, exempt: Boolean) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/members/$targetUserId/alert-exempt",
            body = JSONObject()
                .put("operatorUserId", currentSession.userId)
                .put("exempt", exempt),
        )
        response.requireSuccess(defaultMessage = "设置失败")
        loadGroupRealtimeBundle(groupId)
    }

    /**
     * Fetches the profile of the session user. A missing data object gives null and leaves
     * profileInfo unchanged. userId falls back to the session's id, and a blank nickname becomes
     * null.
     */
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
        this.profileInfo = profileInfo
        return profileInfo
    }

    /**
     * Only checks the reply; no local state changes on success.
     */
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

    /**
     * Starts an attendance round, then reloads the group's members and both group views so
     * signed-in counts refresh. confirmAttendance below follows the same steps.
     */
    suspend fun startAttendance(groupId: String) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/attendance/start",
            body = JSONObject().put("operatorUserId", currentSession.userId),
        )
        response.requireSuccess(defaultMessage = "发起签到失败")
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

    /**
     * After finishing, loadAfterLogin reloads everything. mapGroupSummary then files the group
     * under history when its status or stage no longer counts as active.
     */
    suspend fun finishGroup(groupId: String) {
        val currentSession = checkNotNull(session) { "未登录" }
        val response = apiClient.post(
            path = "/api/groups/$groupId/finish",
            body = JSONObject().put("operatorUserId", currentSession.userId),
        )
        response.requireSuccess(defaultMessage = "结束团队失败")
        loadAfterLogin()
    }

    /**
     * Subscribes at most once per group, and only when MQTT is enabled; the id is recorded before
     * the subscribe call. Each callback hands its JSON to the main thread through mainHandler,
     * where the apply methods change the snapshot state.
     */
    private fun subscribeGroupRealtime(groupId: String) {
        if (groupId.isBlank() || !MqttRealtimeClient.isEnabled()) {
            return
        }
        if (!subscribedRealtimeGroups.add(groupId)) {
            return
        }
        MqttRealtimeClient.subscribeGroup(
            context = appContext,
            groupId = groupId,
            handler = MqttRealtimeClient.GroupRealtimeHandler(
                onLocation = { payload ->
                    mainHandler.post {
                        applyMqttLocation(payload)
                    }
                },
                onAlert = { payload ->
                    mainHandler.post {
                        applyMqttAlertSnapshot(payload)
                    }
                },
                onState = { payload ->
                    mainHandler.post {
                        applyMqttGroupState(payload)
                    }
                },
            ),
        )
    }

    // ===== MQTT 实时数据应用 =====

    /** 应用 MQTT 实时位置上报到群组成员 */
    private fun applyMqttLocation(json: JSONObject) {
        // Applies one position update to the member in the matching group, or adds the member when
        // unknown. A message missing group id, user id, latitude or longitude is ignored. A known
        // member is marked online and keeps their old battery when none is sent.
        val groupId = json.optText("groupId").orEmpty()
        val userId = json.optText("userId").orEmpty()
        if (groupId.isBlank() || userId.isBlank()) return
        val latitude = json.optNullableDouble("latitude") ?: json.optNullableDouble("lat") ?: return
        val longitude = json.optNullableDouble("longitude") ?: json.optNullableDouble("lng") ?: json.optNullableDouble("lon") ?: return
        // batteryLevel is read first, then batteryPercent, and a result below 0 means neither was
        // sent. For example, with batteryLevel absent and batteryPercent 55 the result is 55; with
        // both absent it is null.
        val battery = json.optInt("batteryLevel", json.optInt("batteryPercent", -1)).let { if (it >= 0) it else null }
        // The name is used only for a new member. It falls back to the session's display name for
        // the signed-in user, otherwise to a generic member label with the id.
        val memberName = json.optString("memberName").ifBlank { json.optString("nickname") }.ifBlank { json.optString("displayName") }.ifBlank {
            val currentSession = session
            if (currentSession != null && userId == currentSession.userId.toString()) currentSession.displayName else "成员$userId"
        }
        val role = parseRole(json.optString("roleCode").ifBlank { json.optString("memberRole") }.ifBlank { json.optString("role") })
        val isGuide = role == UserRole.GUIDE || json.optBoolean("guide", false) || json.optBoolean("isGuide", false)
        val lastSeen = formatDateTimeText(json.optString("serverTime").ifBlank { json.optString("deviceTime") }.ifBlank { json.optString("lastSeenAt") }, "刚刚")

        fun updateMemberList(group: TourGroup): TourGroup {
            if (group.id != groupId) return group
            val members = group.members
            val existingIndex = members.indexOfFirst { it.id == userId }
            val updatedMembers = if (existingIndex >= 0) {
                members.mapIndexed { i, m ->
                    if (i == existingIndex) m.copy(
                        batteryPercent = battery ?: m.batteryPercent,
                        latitude = latitude,
                        longitude = longitude,
                        lastSeenLabel = lastSeen,
                        online = true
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
                    lastSeenLabel = lastSeen,
                    online = true
                )
                members + newMember
            }
            // memberCount never shrinks here; it grows only when an added member takes the list
            // past the stored count. For example, a count of 5 with 6 members after an add becomes
            // 6.
            return group.copy(
                members = updatedMembers,
                memberCount = maxOf(group.memberCount, updatedMembers.size)
            )
        }
        // Both lists are updated, since a pushed position can concern a group already in history.
        mutateList(groupsState, ::updateMemberList)
        mutateList(historiesState, ::updateMemberList)
    }

    /** 应用 MQTT 预警快照到本地预警列表 */
    private fun applyMqttAlertSnapshot(json: JSONObject) {
        // Treats each alert message as a full snapshot: the group's alert list is replaced by the
        // pushed array. A message without an alerts array clears the list.
        val groupId = json.optText("groupId").orEmpty()
        if (groupId.isBlank()) return
        val rawAlerts = json.optJSONArray("alerts") ?: JSONArray()
        val nextAlerts = mutableStateListOf<SafetyAlert>()
        for (index in 0 until rawAlerts.length()) {
            val item = rawAlerts.optJSONObject(index) ?: continue
            nextAlerts.add(mapMqttAlert(groupId, item))
        }
        alertsState[groupId] = nextAlerts
        updateGroupAlertCount(groupId, visibleOpenAlertCount(nextAlerts))
    }

    /** 将 MQTT JSON 预警映射为 SafetyAlert 对象 */
    private fun mapMqttAlert(groupId: String, item: JSONObject): SafetyAlert {
        // Maps pushed alerts much like mapAlert, with a few differences. The status defaults to
        // open, and an alert counts as resolved for any status other than open or processing.
        // Known types get fixed Chinese titles, and messages built from the member name, offline
        // time, battery or distance.
        val type = item.optString("alertType").ifBlank { item.optString("type") }
        val rawLevel = item.optString("alertLevel").ifBlank { item.optString("level") }.uppercase()
        val level = when (rawLevel) {
            "CRITICAL", "RED", "严重", "HIGH" -> AlertLevel.CRITICAL
            else -> AlertLevel.WARNING
        }
        // For example, "PROCESSING" lowercases to processing and stays unresolved, while "closed"
        // or any unknown value is resolved.
        val status = item.optString("alertStatus").ifBlank { item.optString("status") }.ifBlank { "open" }.lowercase()
        val memberName = item.optString("nickname").ifBlank { item.optString("memberName") }.ifBlank { item.optString("userName") }.ifBlank { item.optText("userId").orEmpty() }
        // An absent offlineSeconds defaults to 5, which formatSecondsForDisplay shows as 5
        // seconds.
        val offlineSeconds = item.optLong("offlineSeconds", 5)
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
        val memberId = item.optText("userId") ?: item.optText("memberId") ?: ""
        // Without a server id, an id is built from the group, the member (or their name) and the
        // type (or the title). Repeated snapshots of the same alert then keep the same id.
        val alertId = item.optText("id") ?: item.optText("alertId") ?: "mqtt-$groupId-${memberId.ifBlank { memberName }}-${type.ifBlank { title }}"
        val createdAt = formatDateTimeText(item.optString("startedAt").ifBlank { item.optString("createdAt") }.ifBlank { item.optString("serverTime") }, "刚刚")
        val isProcessed = status != "open" && status != "processing"
        return SafetyAlert(
            id = alertId,
            groupId = groupId,
            memberId = memberId,
            memberName = memberName,
            title = title,
            message = message,
            level = level,
            createdAtLabel = createdAt,
            resolved = isProcessed,
            type = type
        )
    }

    /** 应用 MQTT 群组状态变更（结束/关闭） */
    private fun applyMqttGroupState(json: JSONObject) {
        // Updates status flags of the matching group in both lists. A finished status marks the
        // group with stage finished, stage sort 3 and inactive, but leaves it in its current list.
        // When supervision is off or the group is finished, its alerts are emptied and the count
        // set to 0. supervisionEnabled defaults to true.
        val groupId = json.optText("groupId").orEmpty()
        if (groupId.isBlank()) return
        val enabled = json.optBoolean("supervisionEnabled", true)
        val rawStatus = json.optString("status")
        // Only these three status values count as finished here. mapGroupSummary checks a wider
        // set of markers on the stage.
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
        if (!enabled || finished) {
            alertsState[groupId] = mutableStateListOf()
            updateGroupAlertCount(groupId, 0)
        }
    }

    /** 依次请求候选接口，返回第一个业务成功的响应；全部失败时抛出最后一个错误 */
    private suspend fun firstSuccessfulGet(
        candidates: List<Pair<String, Map<String, Any?>>>
    ): JSONObject {
        // Tries each path with its own query, in order, after both network errors and business
        // failures. A reply that is not a business success is kept as an error carrying its
        // message or msg, so the thrown error describes the last attempt. An empty candidate list
        // throws a not-configured error.
        var last: Exception? = null
        for ((path, query) in candidates) {
            try {
                val json = apiClient.get(path, query)
                if (isBusinessSuccess(json)) return json
                last = IllegalStateException(json.optString("message", json.optString("msg", "接口不可用")))
            } catch (error: Exception) {
                last = error
            }
        }
        throw last ?: IllegalStateException("接口未配置")
    }

    // Tries each path in turn and returns the first response the backend reports as successful.
    private suspend fun firstSuccessfulPost(paths: List<String>, body: JSONObject): JSONObject {
        // Follows the same rules as firstSuccessfulGet, and every attempt sends the same body.
        var lastError: Throwable? = null
        paths.forEach { path ->
            try {
                val json = apiClient.post(path, body)
                if (isBusinessSuccess(json)) return json
                lastError = IllegalStateException(json.optString("message", json.optString("msg", "接口不可用")))
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("接口未配置")
    }

    /**
     * A code field decides when present: 0 and 200 mean success, and anything else means failure,
     * including a non-numeric code read as -1. Otherwise a success flag decides, and a reply with
     * neither field counts as success. For example, {code:500, success:true} fails.
     */
    private fun isBusinessSuccess(json: JSONObject): Boolean {
        if (json.has("code")) {
            val code = json.optInt("code", -1)
            return code == 0 || code == 200
        }
        return if (json.has("success")) json.optBoolean("success", false) else true
    }

    /**
     * Blank strings are skipped like nulls. The fallback is returned as is, even if it is blank.
     */
    private fun chooseDisplayName(nickname: String?, realName: String?, mobile: String?, fallback: String): String =
        nickname?.takeIf { it.isNotBlank() }
            ?: realName?.takeIf { it.isNotBlank() }
            ?: mobile?.takeIf { it.isNotBlank() }
            ?: fallback

    /**
     * Exactly 11 digits means mobile login. A 10-digit number, or one with a leading plus sign, is
     * sent as a username.
     */
    private fun guessLoginType(value: String): String =
        if (value.matches(Regex("^\\d{11}$"))) "mobile" else "username"

    /**
     * A role code containing guide, leader or the Chinese word for guide maps to GUIDE, ignoring
     * case. Anything else, including null or blank, is TOURIST. For example, group_leader is a
     * guide.
     */
    private fun parseRole(roleCode: String?): UserRole {
        val normalized = roleCode.orEmpty().lowercase(Locale.ROOT)
        return if (normalized.contains("guide") || normalized.contains("leader") || normalized.contains("导游")) {
            UserRole.GUIDE
        } else {
            UserRole.TOURIST
        }
    }

    /**
     * Takes the first non-blank value of groupName, name and title, then searches a nested group
     * object the same way, and trims the result. Blank everywhere gives an empty string.
     */
    private fun extractGroupDisplayName(item: JSONObject): String {
        return item.optString("groupName")
            .ifBlank { item.optString("name") }
            .ifBlank { item.optString("title") }
            .ifBlank { item.optObject("group")?.let { group -> extractGroupDisplayName(group) } ?: "" }
            .trim()
    }

    /**
     * Maps one group summary from any of the list endpoints, reading most fields from several
     * possible keys. Members always start empty, and loadMemberLocations fills them later.
     */
    private fun mapGroupSummary(item: JSONObject): TourGroup {
        // A missing or non-numeric guideUserId becomes null.
        val guideUserId = item.optText("guideUserId")?.toLongOrNull()
        // A missing status defaults to "active", so a summary without one counts as active unless
        // its stage is finished.
        val rawStatus = item.optString("status")
            .ifBlank { item.optString("groupStatus").ifBlank { "active" } }
        val rawStage = item.optString("groupStage").ifBlank { item.optString("stage") }
        val normalizedStage = rawStage.lowercase(Locale.ROOT)
        val finishedStageMarkers = setOf("finished", "closed", "dissolved", "canceled", "cancelled", "ended")
        // A finished stage overrides the status. For example, status "active" with stage "Closed"
        // gives isActive = false.
        val isClosed = normalizedStage in finishedStageMarkers
        // The owner name falls through creator, leader and guide names and ends with the signed-in
        // user's display name. A group with no name field at all therefore shows the viewer as
        // owner.
        val ownerName = item.optString("ownerName")
            .ifBlank { item.optString("creatorName") }
            .ifBlank { item.optString("leaderName") }
            .ifBlank { item.optString("guideName") }
            .ifBlank { session?.displayName.orEmpty() }
        // Numeric fallbacks nest, so the first key present wins even when its value is 0. For
        // example, fenceRadiusM = 0 hides radiusM = 500. guidePhone and ownerPhone read the same
        // keys in a different order and can differ when both guide and owner phones are sent. An
        // unset groupStageSort becomes 99.
        return TourGroup(
            id = item.optText("id") ?: item.optText("groupId").orEmpty(),
            groupCode = item.optString("groupNo").ifBlank { item.optString("groupCode") },
            name = extractGroupDisplayName(item),
            guideName = item.optString("guideName")
                .ifBlank { item.optString("leaderName") }
                .ifBlank { ownerName },
            ownerName = ownerName,
            safeRadiusMeters = item.optInt("fenceRadiusM", item.optInt("radiusM", item.optInt("safeRadiusMeters", 0))),
            tripStartDate = formatDateText(
                item.optString("tripStartDate")
                    .ifBlank { item.optString("startDate") }
                    .ifBlank { item.optString("plannedStartDate") }
                    .ifBlank { item.optString("plannedStartAt") }
                    .ifBlank { item.optString("beginDate") }
                    .ifBlank { item.optString("beginTime") }
            ),
            tripEndDate = formatDateText(
                item.optString("tripEndDate")
                    .ifBlank { item.optString("endDate") }
                    .ifBlank { item.optString("plannedEndDate") }
                    .ifBlank { item.optString("plannedEndAt") }
                    .ifBlank { item.optString("finishDate") }
                    .ifBlank { item.optString("finishTime") }
            ),
            totalLimit = item.optInt("memberLimit", item.optInt("totalLimit", 0)),
            note = item.optString("note").ifBlank { item.optString("remark") },
            scheduleType = if (item.optString("scheduleType") == "daily_window") ScheduleType.DAILY_WINDOW else ScheduleType.ALL_DAY,
            dailyStartTime = item.optString("dailyStartTime"),
            dailyEndTime = item.optString("dailyEndTime"),
            warnAfterSeconds = item.optInt("warnAfterSeconds", 0),
            alertAfterSeconds = item.optInt("alertAfterSeconds", 0),
            cooldownSeconds = item.optInt("cooldownSeconds", 0),
            timezoneName = item.optString("timezoneName").ifBlank { "Asia/Shanghai" },
            isActive = !isClosed && rawStatus in setOf("active", "recruiting", "draft", "ongoing", "running", "pending", "not_started"),
            members = emptyList(),
            memberCount = item.optInt("memberCount", item.optInt("memberTotal", item.optInt("totalMembers", 0))),
            signedCount = item.optInt("signedCount", item.optInt("checkinCount", item.optInt("checkedInCount", 0))),
            alertCount = item.optInt("alertCount", item.optInt("warningCount", 0)),
            status = rawStatus,
            groupStage = rawStage,
            groupStageName = item.optString("groupStageName"),
            groupStageSort = item.optInt("groupStageSort", 99),
            supervisionEnabled = item.optBoolean("supervisionEnabled", true),
            guideUserId = guideUserId,
            ownerPhone = item.optString("ownerPhone")
                .ifBlank { item.optString("guidePhone") }
                .ifBlank { item.optString("ownerMobile") }
                .ifBlank { item.optString("guideMobile") }
                .ifBlank { item.optString("mobile") },
            guidePhone = item.optString("guidePhone")
                .ifBlank { item.optString("ownerPhone") }
                .ifBlank { item.optString("guideMobile") }
                .ifBlank { item.optString("ownerMobile") }
                .ifBlank { item.optString("mobile") }
        )
    }

    /**
     * Role codes from three keys are joined before parseRole, so a guide marker in any one of them
     * makes the member a guide. The id falls back from userId to memberId and may be blank.
     * Coordinates chain over plain, short, gcj and last-known keys, and are null when none is
     * numeric.
     */
    private fun mapMemberLocation(item: JSONObject): GroupMember {
        val role = parseRole(item.optString("roleCode") + item.optString("memberRole") + item.optString("role"))
        val isGuide = role == UserRole.GUIDE || item.optBoolean("guide", false) || item.optBoolean("isGuide", false)
        return GroupMember(
            id = item.optText("userId") ?: item.optText("memberId").orEmpty(),
            name = item.optString("displayName")
                .ifBlank { item.optString("nickname") }
                .ifBlank { item.optString("realName") }
                .ifBlank { item.optString("memberName") }
                .ifBlank { item.optString("mobile") }
                .ifBlank { item.optText("userId").orEmpty() },
            role = role,
            isGuide = isGuide,
            distanceMeters = item.optInt("distanceMeters", item.optInt("distance", 0)),
            signedIn = item.optBoolean("signedIn", item.optBoolean("checkedIn", false)),
            confirmed = item.optBoolean("confirmed", false),
            outsideFence = item.optBoolean("outsideFence", item.optBoolean("outOfFence", false)),
            phone = item.optString("mobile").ifBlank { item.optString("phone") },
            batteryPercent = item.optInt("batteryLevel", item.optInt("batteryPercent", 0)),
            lastSeenLabel = formatDateTimeText(
                item.optString("lastSeenLabel")
                    .ifBlank { item.optString("serverTime") }
                    .ifBlank { item.optString("lastSeenAt") }
                    .ifBlank { item.optString("updatedAt") }
                    .ifBlank { item.optString("deviceTime") },
                fallback = "刚刚"
            ),
            attendanceRemark = item.optString("attendanceRemark")
                .ifBlank { item.optString("signRemark") }
                .ifBlank { item.optString("remark") },
            latitude = item.optNullableDouble("latitude")
                ?: item.optNullableDouble("lat")
                ?: item.optNullableDouble("gcjLat")
                ?: item.optNullableDouble("lastLatitude")
                ?: item.optNullableDouble("lastLat"),
            longitude = item.optNullableDouble("longitude")
                ?: item.optNullableDouble("lng")
                ?: item.optNullableDouble("lon")
                ?: item.optNullableDouble("gcjLng")
                ?: item.optNullableDouble("lastLongitude")
                ?: item.optNullableDouble("lastLng"),
            alertExempt = item.optBoolean("alertExempt", false),
            signExempt = item.optBoolean("signExempt", false),
            online = item.optBoolean("online", item.optBoolean("isOnline", false))
        )
    }

    /**
     * Maps a REST alert. The type falls back to the title, so a titled alert without a type still
     * gets a value isLostContactAlert can match by keyword. An explicit resolved flag overrides
     * the status. Without that flag, closed, resolved or recovered count as resolved, and any
     * other or missing status is open.
     */
    private fun mapAlert(groupId: String, item: JSONObject): SafetyAlert {
        val type = item.optString("alertType").ifBlank { item.optString("type") }.ifBlank { item.optString("title") }
        val rawLevel = item.optString("alertLevel").ifBlank {
            item.optString("level").ifBlank {
                item.optString("severity")
            }
        }.uppercase(Locale.ROOT)
        // Levels are compared in upper case, so high and red also mean CRITICAL. Unknown or
        // missing levels are WARNING.
        val level = when (rawLevel) {
            "CRITICAL", "HIGH", "RED", "严重" -> AlertLevel.CRITICAL
            else -> AlertLevel.WARNING
        }
        val memberName = item.optString("nickname").ifBlank {
            item.optString("memberName").ifBlank {
                item.optString("userName").ifBlank {
                    item.optText("userId").orEmpty()
                }
            }
        }
        val offlineSeconds = item.optLong("offlineSeconds", 5)
        val batteryPercent = item.optInt("batteryLevel", item.optInt("batteryPercent", 0))
        val distanceMeters = item.optInt("distanceM", item.optInt("distanceMeters", 0))
        // Known types get fixed titles. Otherwise the title comes from the reply, then from the
        // type itself, then a generic title.
        fun titleForType(type: String) = when (type) {
            "out_of_fence" -> "出圈预警"
            "low_battery" -> "低电量预警"
            "lost_contact" -> "离线预警"
            else -> item.optString("title").ifBlank { type.ifBlank { "安全预警" } }
        }
        val title = titleForType(type)
        val description = item.optString("message").ifBlank { item.optString("content") }.ifBlank {
            when (type) {
                "out_of_fence" -> if (distanceMeters > 0) "$memberName 已离开安全范围，当前距离约 ${distanceMeters}m" else "$memberName 已离开安全范围，请及时确认"
                "low_battery" -> if (batteryPercent > 0) "$memberName 当前电量 ${batteryPercent}% ，请及时确认" else "$memberName 电量较低，请及时确认"
                "lost_contact" -> "$memberName 超过 ${formatSecondsForDisplay(offlineSeconds)} 未上报位置，请及时确认"
                else -> title
            }
        }
        val status = item.optString("alertStatus").ifBlank { item.optString("status") }.lowercase(Locale.ROOT)
        return SafetyAlert(
            id = item.optText("id") ?: item.optText("alertId").orEmpty(),
            groupId = groupId,
            memberId = item.optText("memberId") ?: item.optText("userId").orEmpty(),
            memberName = memberName,
            title = title,
            message = description,
            level = level,
            createdAtLabel = formatDateTimeText(
                item.optString("createdAtLabel").ifBlank {
                    item.optString("startedAt").ifBlank {
                        item.optString("createdAt").ifBlank {
                            item.optString("serverTime")
                        }
                    }
                },
                "刚刚"
            ),
            resolved = item.optBoolean(
                "resolved",
                status == "closed" || status == "resolved" || status == "recovered"
            ),
            type = type
        )
    }

    /**
     * The id falls back to the target user id and can be blank when none is sent. The title
     * defaults to a generic conversation label, and unreadCount defaults to 0.
     */
    private fun mapConversation(item: JSONObject): ConversationPreview {
        return ConversationPreview(
            id = item.optText("id")
                ?: item.optText("conversationId")
                ?: item.optText("targetUserId").orEmpty(),
            title = item.optString("title").ifBlank {
                item.optString("name").ifBlank {
                    item.optString("targetName").ifBlank { "会话" }
                }
            },
            subtitle = item.optString("subtitle").ifBlank {
                item.optString("lastMessage").ifBlank {
                    item.optString("lastContent").orEmpty()
                }
            },
            timeLabel = formatDateTimeText(
                item.optString("timeLabel").ifBlank {
                    item.optString("updatedAt").ifBlank {
                        item.optString("lastTime").ifBlank {
                            item.optString("createdAt").orEmpty()
                        }
                    }
                }
            ),
            unreadCount = item.optInt("unreadCount", 0)
        )
    }

    /**
     * A message is mine when its sender id equals the session user id or the reply sets mine. With
     * no session and no sender id both sides are null, so the comparison is true and the sender
     * shows as "me".
     */
    private fun mapChatMessage(conversationId: String, item: JSONObject): ChatMessage {
        val currentUserId = session?.userId?.toString()
        val senderUserId = item.optText("senderUserId")
            ?: item.optText("userId")
            ?: item.optText("fromUserId")
        return ChatMessage(
            id = item.optText("id") ?: item.optText("messageId") ?: "msg-${System.currentTimeMillis()}",
            conversationId = conversationId,
            senderName = item.optString("senderName").ifBlank {
                item.optString("userName").ifBlank {
                    if (senderUserId == currentUserId) "我" else "对方"
                }
            },
            content = item.optString("content").ifBlank {
                item.optString("message").ifBlank {
                    item.optString("text").orEmpty()
                }
            },
            timeLabel = formatDateTimeText(
                item.optString("timeLabel").ifBlank {
                    item.optString("createdAt").ifBlank {
                        item.optString("serverTime").orEmpty()
                    }
                }
            ),
            mine = senderUserId == currentUserId || item.optBoolean("mine", false)
        )
    }

    /**
     * A missing id gets a local id from nanoTime. Times go through formatDateTimeText, and each
     * text field tries two or three keys.
     */
    private fun mapItinerary(groupId: String, item: JSONObject): ItineraryItem {
        return ItineraryItem(
            id = item.optText("id") ?: item.optText("itineraryId") ?: "it-${System.nanoTime()}",
            groupId = groupId,
            startTime = formatDateTimeText(
                item.optString("startTime").ifBlank {
                    item.optString("time").ifBlank {
                        item.optString("beginTime").orEmpty()
                    }
                }
            ),
            endTime = formatDateTimeText(
                item.optString("endTime").ifBlank {
                    item.optString("finishTime").orEmpty()
                }
            ),
            title = item.optString("title").ifBlank {
                item.optString("name").ifBlank {
                    item.optString("spotName").orEmpty()
                }
            },
            subtitle = item.optString("subtitle").ifBlank {
                item.optString("description").ifBlank {
                    item.optString("remark").orEmpty()
                }
            },
            location = item.optString("location").ifBlank {
                item.optString("address").orEmpty()
            },
            status = item.optString("status").ifBlank {
                item.optString("state").orEmpty()
            }
        )
    }

    /**
     * A report without user or name fields is attributed to the signed-in user, which a mapped
     * submission body depends on. The status defaults to a "not filled" label.
     */
    private fun mapHealthReport(groupId: String, item: JSONObject): HealthReport {
        return HealthReport(
            id = item.optText("id") ?: item.optText("reportId") ?: "health-${System.currentTimeMillis()}",
            groupId = item.optText("groupId") ?: groupId,
            userId = item.optText("userId") ?: session?.userId?.toString().orEmpty(),
            userName = item.optString("userName").ifBlank {
                item.optString("memberName").ifBlank {
                    session?.displayName.orEmpty()
                }
            },
            status = item.optString("status").ifBlank {
                item.optString("bodyStatus").ifBlank { "未填写" }
            },
            temperature = item.optString("temperature").ifBlank { item.optString("temp") },
            symptoms = item.optStringList("symptoms"),
            remark = item.optString("remark").ifBlank { item.optString("note").orEmpty() },
            createdAtLabel = formatDateTimeText(
                item.optString("createdAtLabel").ifBlank {
                    item.optString("createdAt").ifBlank {
                        item.optString("serverTime")
                    }
                },
                "刚刚"
            )
        )
    }

    /**
     * Uses the first item of any items, lectures or spots array, or the object itself when there
     * is none. Each field then falls back to the outer object, and the scenic name finally to the
     * local group's name. Questions come from the item, or from the outer object when the item has
     * none.
     */
    private fun mapLecture(groupId: String, item: JSONObject): LectureContent {
        val items = item.extractArray("items", "lectures", "spots")
        val first = items?.optJSONObject(0) ?: item
        return LectureContent(
            groupId = groupId,
            scenicName = first.optString("scenicName").ifBlank { item.optString("scenicName") }.ifBlank { findGroup(groupId)?.name ?: "" },
            title = first.optString("title").ifBlank { first.optString("spotName").ifBlank { item.optString("title") } },
            subtitle = first.optString("subtitle").ifBlank { first.optString("description").ifBlank { item.optString("description") } },
            audioUrl = first.optString("audioUrl").ifBlank { first.optString("audio") },
            durationLabel = first.optString("durationLabel").ifBlank { first.optString("duration") },
            coverUrl = first.optString("coverUrl").ifBlank { first.optString("imageUrl") },
            questions = first.optStringList("questions").ifEmpty { item.optStringList("questions") }
        )
    }

    /**
     * The key used to match members across updates: the id, or "name:" plus the name when the id
     * is blank.
     */
    private fun memberKey(member: GroupMember): String {
        return member.id.ifBlank { "name:${member.name}" }
    }

    /**
     * Takes the incoming members as the new list but keeps earlier position data where an incoming
     * entry lacks it. Distance comes from the incoming entry only when it brings both coordinates.
     * For example, a member with an old distance of 120 and no new coordinates keeps 120.
     * signedCount is recounted from the merged list.
     */
    private fun replaceGroupMembers(groupId: String, members: List<GroupMember>) {
        val existingGroup = findGroup(groupId)
        val mergedMembers = existingGroup?.members.orEmpty()
            .associateBy(::memberKey)
            .let { existingByKey ->
                members
                    .filter { it.id.isNotBlank() || it.name.isNotBlank() }
                    .distinctBy(::memberKey)
                    .map { incoming ->
                        val existing = existingByKey[memberKey(incoming)]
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
        mutateList(groupsState) { group ->
            if (group.id != groupId) group else group.copy(
                members = mergedMembers,
                memberCount = when {
                    // For example, a stored count of 10 with 7 listed members stays 10, while a
                    // stored 0 with 7 members becomes 7.
                    group.memberCount > 0 -> maxOf(group.memberCount, mergedMembers.size)
                    else -> mergedMembers.size
                },
                signedCount = mergedMembers.count { it.signedIn },
            )
        }
        mutateList(historiesState) { group ->
            if (group.id != groupId) group else group.copy(
                members = mergedMembers,
                memberCount = when {
                    group.memberCount > 0 -> maxOf(group.memberCount, mergedMembers.size)
                    else -> mergedMembers.size
                },
                signedCount = mergedMembers.count { it.signedIn },
            )
        }
    }

    /**
     * Sets the same count on the group in both lists.
     */
    private fun updateGroupAlertCount(groupId: String, alertCount: Int) {
        mutateList(groupsState) { group ->
            if (group.id != groupId) group else group.copy(alertCount = alertCount)
        }
        mutateList(historiesState) { group ->
            if (group.id != groupId) group else group.copy(alertCount = alertCount)
        }
    }

    /**
     * Inserts or replaces a group in the list that matches its isActive. On replace, empty or
     * default incoming fields keep the existing values: an empty member list, radius 0, blank
     * dates, times, note or stage, limit 0, and stage sort 99. A new group goes to the front. A
     * copy in the other list is not removed.
     */
    private fun upsertGroup(group: TourGroup) {
        val target = if (group.isActive) groupsState else historiesState
        val index = target.indexOfFirst { it.id == group.id }
        if (index >= 0) {
            val existing = target[index]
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
            target.add(0, group)
        }
    }

    /**
     * Writes every slot back through the transform by index, so the list keeps its size and order
     * and changed groups replace their old entries.
     */
    private fun mutateList(list: SnapshotStateList<TourGroup>, transform: (TourGroup) -> TourGroup) {
        for (index in 0 until list.size) {
            list[index] = transform(list[index])
        }
    }

    // Tries a JSON payload first, then falls back to URI query parameters.
    private fun parseJoinContent(raw: String): Pair<Int, String>? {
        // JSON input needs a positive groupId and a token under joinToken or token; otherwise
        // parsing falls through to the URI form. For example, {"groupId":12,"token":"x"} gives 12
        // and x.
        return runCatching {
            val json = JSONObject(raw)
            val groupId = json.optInt("groupId", 0)
            val token = json.optString("joinToken").ifBlank { json.optString("token") }
            if (groupId > 0 && token.isNotBlank()) groupId to token else null
        }.getOrNull() ?: runCatching {
            // Reads groupId or gid, and joinToken or token, from the query string. A missing or
            // non-numeric id, or a missing or blank token, gives null.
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
