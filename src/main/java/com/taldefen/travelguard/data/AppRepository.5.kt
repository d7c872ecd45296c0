package com.taldefen.travelguard.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optArraySafe
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.model.UserRole

/** Central repository that keeps app state and talks to the APIs. */
class AppRepository(
    private val appContext: Context,
    private val authStorage: AuthStorage,
    private val apiClient: ApiClient,
) {
    private val groupsState: SnapshotStateList<TourGroup> = mutableStateListOf()
    private val historiesState: SnapshotStateList<TourGroup> = mutableStateListOf()
    private val alertsState: SnapshotStateMap<String, SnapshotStateList<SafetyAlert>> = mutableStateMapOf()

    suspend fun loadGuideGroups() {
        val session = getSession() ?: return
        setGuideLoading(true)
        try {
            // Endpoints are tried in order and the first successful response wins, so the list
            // order sets which API is preferred.
            val response = firstSuccessfulGet(
                listOf(
                    "/api/guide/groups/options" to mapOf("guideUserId" to session.userId),
                    "/api/groups/options" to mapOf("userId" to session.userId),
                    "/api/groups/created" to mapOf("creatorUserId" to session.userId),
                    "/api/groups/mine" to mapOf("userId" to session.userId),
                )
            ).requireSuccess("查询团队失败")
            val data = response.optObject("data")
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
            // A group that is active again must leave the history list; history only grows, so
            // past groups survive reloads that no longer return them.
            historiesState.removeAll { historyItem -> active.any { it.id == historyItem.id } }
            // Adds only ids not already present, so repeated loads never duplicate history
            // entries.
            historiesState.addAll(history.filter { item -> historiesState.none { it.id == item.id } })
            val selected = getSelectedGuideGroupId()
            // Keeps the current selection while it is still active; otherwise falls back to the
            // first active group, or null when none are active.
            if (selected == null || active.none { it.id == selected }) {
                setSelectedGuideGroupId(active.firstOrNull()?.id)
            }
            val currentGroup = currentGuideGroup()
            authStorage.saveActiveGroup(currentGroup?.id, currentGroup != null)
            currentGroup?.let { loadGroupRealtimeBundle(it.id) }
        } catch (error: Exception) {
            setLastDataError(error.message)
        } finally {
            setGuideLoading(false)
        }
    }

    suspend fun loadGuideMemberLocations(groupId: String) {
        loadMemberLocations(groupId)
    }

    suspend fun loadMemberLocations(groupId: String) {
        val session = getSession() ?: return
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
                // A guide always sees themself in the list: when the server returns no guide, a
                // local placeholder is put first.
                if (members.none { it.isGuide } && session.role == UserRole.GUIDE) {
                    members.add(0, GroupMember(
                        id = "guide-${session.userId}",
                        name = session.displayName,
                        role = UserRole.GUIDE,
                        distance = 0,
                        isOnline = true,
                        isPresetGuide = true,
                        canManage = true,
                        seekingHelp = false,
                        mobile = session.mobile.orEmpty(),
                        battery = 100,
                        updateTime = "刚刚",
                    ))
                }
            }
            // Entries with neither id nor name are dropped; entries without an id are deduplicated
            // by name instead, so two unnamed-id members with the same name collapse into one.
            val cleaned = members
                .filter { it.id.isNotBlank() || it.name.isNotBlank() }
                .distinctBy { member -> if (member.id.isNotBlank()) member.id else "name:${member.name}" }
            // An empty result never replaces the stored members, so a failed or empty listing
            // keeps the last known roster.
            if (cleaned.isNotEmpty()) {
                replaceGroupMembers(groupId, cleaned)
                val selfUserId = getSession()?.userId?.toString()
                // If this user is absent from the member list of their own tourist group, they
                // were removed: the selection, stored active group, cached group and its alerts
                // are all cleared.
                if (
                    selfUserId != null &&
                    getTouristGroupId() == groupId &&
                    cleaned.none { it.id.removePrefix("guide-") == selfUserId }
                ) {
                    setTouristGroupId(null)
                    authStorage.saveActiveGroup(null, false)
                    groupsState.removeAll { it.id == groupId }
                    alertsState.remove(groupId)
                    setLastDataError("你已被移出该团队")
                }
            }
        } catch (error: Exception) {
            setLastDataError(error.message)
        }
    }

    suspend fun loadTouristCurrentGroup(keepExistingSelection: Boolean = false) {
        val session = getSession() ?: return
        setTouristLoading(true)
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
            // hasActiveGroup may be true without a group object; then nothing is selected or
            // loaded and the existing selection stays.
            val hasActiveGroup = data?.optBoolean("hasActiveGroup") == true || group != null
            if (hasActiveGroup) {
                group?.let {
                    val mapped = mapGroupSummary(it)
                    upsertGroup(mapped)
                    // With keepExistingSelection, a non-blank stored tourist group wins over the
                    // server's group, which is still upserted.
                    val nextSelected = if (keepExistingSelection && !getTouristGroupId().isNullOrBlank()) {
                        getTouristGroupId()!!
                    } else {
                        mapped.id
                    }
                    setTouristGroupId(nextSelected)
                    authStorage.saveActiveGroup(nextSelected, true)
                    // The kept selection may not be cached, so a placeholder is added before
                    // realtime data is loaded for it.
                    if (findGroup(nextSelected) == null) {
                        ensureJoinedGroupPlaceholder(nextSelected)
                    }
                    loadGroupRealtimeBundle(nextSelected)
                }
            } else if (!keepExistingSelection) {
                setTouristGroupId(null)
                authStorage.saveActiveGroup(null, false)
            }
        } catch (error: Exception) {
            setLastDataError(error.message)
        } finally {
            setTouristLoading(false)
        }
    }
}
