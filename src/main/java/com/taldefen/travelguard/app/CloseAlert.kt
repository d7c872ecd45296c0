/*
 * Resolves an alert through the repository, then shows a toast with either a fixed success text or
 * the failure's message.
 */
package com.taldefen.travelguard.app

import android.content.Context
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.toast

internal suspend fun closeAlert(repo: AppRepository, alertId: String, context: Context) {
    runCatching { repo.resolveAlert(alertId) }
        .onSuccess { context.toast("通知已关闭") }
        .onFailure { context.toast(it.message ?: "关闭失败") }
}
