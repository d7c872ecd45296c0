/*
 * Finishes a group via the repository, then toasts and reloads on success, or toasts the error.
 */
package com.taldefen.travelguard.ui.screens

import android.content.Context
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.ui.common.toast

internal suspend fun finishGroupAndReload(
    repository: AppRepository,
    currentGroup: TourGroup,
    context: Context
) {
    runCatching {
        repository.finishGroup(currentGroup.id)
    }.onSuccess {
        context.toast("团队已结束")
        // This reload runs outside runCatching, so a failing reload propagates to the caller
        // instead of reaching onFailure.
        repository.loadAfterLogin()
    }.onFailure {
        context.toast(it.message ?: "结束团队失败")
    }
}
