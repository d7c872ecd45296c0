/*
 * Suspends until the repository has loaded the realtime bundle for the given group id.
 */
package com.taldefen.travelguard.ui.screens

import com.taldefen.travelguard.data.AppRepository

/**
 * 加载指定组队的实时数据。
 */
internal suspend fun loadGroupRealtimeBundleFor(repository: AppRepository, groupId: String) {
    repository.loadGroupRealtimeBundle(groupId)
}
