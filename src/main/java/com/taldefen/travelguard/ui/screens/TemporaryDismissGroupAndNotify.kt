/*
 * Toggles a group's temporary dismissal through the repository, then shows a toast; success also
 * reloads post-login data, and failure shows the exception message or a fallback text.
 */
package com.taldefen.travelguard.ui.screens

import android.content.Context
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.ui.common.toast

/**
 * 临时解散/恢复当前组队，成功后提示并重新加载数据，失败时提示错误信息。
 */
internal suspend fun temporaryDismissGroupAndNotify(
    repository: AppRepository,
    group: TourGroup,
    context: Context,
    wasEnabled: Boolean
) {
    runCatching { repository.temporaryDismissGroup(group.id) }
        .onSuccess {
            // wasEnabled is the state before the toggle: true means the alarms are now paused,
            // false means they are restored.
            toast(context, if (wasEnabled) "已临时解散，监管报警已暂停" else "已恢复团队监管报警")
            repository.loadAfterLogin()
        }
        .onFailure {
            toast(context, it.message ?: "团队监管状态更新失败")
        }
}
