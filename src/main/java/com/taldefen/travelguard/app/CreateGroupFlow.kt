/*
 * Runs group creation with every exception caught, then toasts and routes to the new group's QR
 * screen, or toasts the failure message.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.GroupDraft
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.common.toast

suspend fun createGroupFlow(
    repository: AppRepository,
    draft: GroupDraft,
    context: Context,
    controller: NavHostController,
) {
    runCatching { repository.createGroup(draft) }
        .onSuccess { group ->
            context.toast("团队已创建")
            controller.navigate(AppRoutes.groupQr(group.id)) {
                // Pops the create-group route too, so Back from the QR screen skips the editor.
                popUpTo(AppRoutes.CreateGroup) { inclusive = true }
                launchSingleTop = true
            }
        }
        .onFailure { context.toast(it.message ?: "创建失败") }
}
