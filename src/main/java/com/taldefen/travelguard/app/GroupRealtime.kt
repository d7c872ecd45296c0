/*
 * Ensures the group's realtime bundle, then polls its alerts every five seconds until the calling
 * coroutine is cancelled.
 */
package com.taldefen.travelguard.app

import com.taldefen.travelguard.data.AppRepository
import kotlinx.coroutines.delay

internal suspend fun runGroupRealtime(repo: AppRepository, gid: String) {
    repo.ensureGroupRealtimeBundle(gid)
    repo.loadAlerts(gid)
    delay(5_000)
    repo.ensureGroupRealtimeBundle(gid)
    // Repository exceptions are not caught here and end the loop.
    while (true) {
        repo.loadAlerts(gid)
        delay(5_000)
        repo.ensureGroupRealtimeBundle(gid)
    }
}
