package com.taldefen.travelguard.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.ChatMessage
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.HealthReport
import com.taldefen.travelguard.model.ItineraryItem
import com.taldefen.travelguard.model.LectureChatItem
import com.taldefen.travelguard.model.LectureContent
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup

class AppRepository(
    private val authStorage: AuthStorage = AuthStorage
) {
    private val afterLoginLoadedUserIds = mutableSetOf<Long>()
    private val groupsState = mutableStateListOf<TourGroup>()
    private val historiesState = mutableStateListOf<TourGroup>()
    private val alertsState = mutableStateMapOf<String, SnapshotStateList<SafetyAlert>>()
    private val chatsState = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    private val itineraryState = mutableStateMapOf<String, SnapshotStateList<ItineraryItem>>()
    private val healthReportsState = mutableStateMapOf<String, SnapshotStateList<HealthReport>>()
    private val lectureState = mutableStateMapOf<String, LectureContent>()
    private val lectureChatState = mutableStateMapOf<String, SnapshotStateList<LectureChatItem>>()

    fun currentTouristMember(): GroupMember? {
        val group = currentTouristGroup() ?: return null
        val currentUserId = session?.userId?.toString()
        // Falls back to the first non-guide member when the signed-in user is not in the member
        // list, or when there is no session.
        return group.members.firstOrNull { it.id == currentUserId } ?: group.members.firstOrNull { !it.isGuide }
    }

    fun findGroup(groupId: String?): TourGroup? {
        // Active groups are searched before history, so an id found in both returns the active
        // entry.
        return groupsState.firstOrNull { it.id == groupId } ?: historiesState.firstOrNull { it.id == groupId }
    }

    fun alertsForGroup(groupId: String): List<SafetyAlert> = alertsState[groupId]?.toList().orEmpty()

    fun activeAlertsForGroup(groupId: String): List<SafetyAlert> = alertsForGroup(groupId)
        .filterNot { it.resolved }
        .filterNot { isSelfLostContactAlert(it) }

    fun allActiveAlerts(): List<SafetyAlert> = alertsState.values
        .flatMap { it.toList() }
        .filterNot { it.resolved }
        .filterNot { isSelfLostContactAlert(it) }

    // Lost-contact alerts about the signed-in user are not shown to that user.
    private fun isSelfLostContactAlert(alert: SafetyAlert): Boolean {
        val currentUserId = session?.userId?.toString() ?: return false
        // Matches by type or by Chinese title and message keywords, and only when the alert's
        // memberId is the signed-in user.
        return (alert.type == "lost_contact" || alert.title.contains("离线") || alert.title.contains("失联") || alert.message.contains("未上报") || alert.message.contains("失联")) && alert.memberId == currentUserId
    }

    private fun visibleOpenAlertCount(alerts: List<SafetyAlert>): Int = alerts.count { !it.resolved && !isSelfLostContactAlert(it) }

    fun chatMessages(conversationId: String): List<ChatMessage> = chatsState[conversationId]?.toList().orEmpty()

    fun itineraryForGroup(groupId: String): List<ItineraryItem> = itineraryState[groupId]?.toList().orEmpty()

    fun healthReportsForGroup(groupId: String): List<HealthReport> = healthReportsState[groupId]?.toList().orEmpty()

    fun latestMyHealthReport(groupId: String): HealthReport? {
        val currentUserId = session?.userId?.toString() ?: return null
        // Returns the first report for the group when none belongs to the signed-in user; returns
        // null without a session.
        return healthReportsForGroup(groupId).firstOrNull { it.userId == currentUserId } ?: healthReportsForGroup(groupId).firstOrNull()
    }

    fun lectureForGroup(groupId: String): LectureContent? = lectureState[groupId]

    fun lectureChatsForGroup(groupId: String): List<LectureChatItem> = lectureChatState[groupId]?.toList().orEmpty()

    fun selectGuideGroup(groupId: String) {
        selectedGuideGroupId = groupId
        authStorage.saveActiveGroup(groupId, true)
    }

    suspend fun loadAfterLoginOnce() {
        val userId = session?.userId ?: return
        // add() returns false when this user was already loaded, so each user id triggers the
        // after-login load at most once per repository instance.
        if (!afterLoginLoadedUserIds.add(userId)) return
        loadAfterLogin()
    }

    suspend fun loadAfterLogin() {
        // Marks the user as loaded even when called directly, so a later loadAfterLoginOnce for
        // the same user is skipped.
        session?.userId?.let { afterLoginLoadedUserIds += it }
        // Without a session only conversations are loaded; group, alert and itinerary loads are
        // skipped.
        if (session == null) {
            loadConversations()
            return
        }
        // Read before loadGuideGroups runs, so the stored tourist selection is used even if later
        // loads replace it.
        val startupTouristGroupId = touristGroupId?.takeIf { it.isNotBlank() }
        loadGuideGroups()
        if (startupTouristGroupId == null) {
            loadTouristCurrentGroup()
            currentTouristGroup()?.let { loadGroupRealtimeBundle(it.id) }
        } else {
            touristGroupId = startupTouristGroupId
            authStorage.saveActiveGroup(startupTouristGroupId, true)
            // keepExistingSelection keeps the startup group chosen instead of letting the server's
            // current group replace it.
            loadTouristCurrentGroup(keepExistingSelection = true)
            forceSelectTouristGroup(startupTouristGroupId)
        }
        currentGuideGroup()?.let {
            // Skips the guide group when it is the same as the tourist group, so its realtime
            // bundle is not loaded twice.
            if (it.id != touristGroupId) {
                loadGroupRealtimeBundle(it.id)
            }
        }
        loadConversations()
    }
}
