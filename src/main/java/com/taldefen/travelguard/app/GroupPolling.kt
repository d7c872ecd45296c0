package com.taldefen.travelguard.app

import androidx.compose.runtime.MutableState
import com.taldefen.travelguard.data.AppRepository
import kotlinx.coroutines.delay

/**
 * Loads post-login data and the group's realtime bundle, then marks loading finished, so the flag
 * waits for both calls.
 */
internal suspend fun pollGroupData(repository: AppRepository, groupId: String, loadFinished: MutableState<Boolean>) {
    // Reset first so the screen shows loading again whenever polling restarts.
    loadFinished.value = false
    repository.loadAfterLogin()
    repository.loadGroupRealtimeBundle(groupId)
    loadFinished.value = true
    // Refresh member locations every five seconds until cancelled.
    while (true) {
        delay(5_000L)
        repository.loadMemberLocations(groupId)
    }
}
