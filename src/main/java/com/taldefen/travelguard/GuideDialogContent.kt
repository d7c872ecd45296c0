/*
 * Shows the app's content on a full-screen background surface and adds one background-permission
 * guide on top, chosen by MainActivity's guideDialogState. The battery guide leads into the
 * autostart guide. Dismissing it asks for the autostart guide at once through
 * showAutoStartGuideIfNeeded. Confirming it records NextGuideAfterReturn.AUTOSTART before opening
 * system settings, so the activity can go on to the autostart guide after the user returns. Every
 * button first marks its guide handled and then sets the state to NONE.
 */
package com.taldefen.travelguard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldefen.travelguard.MainActivity.GuideDialogType
import com.taldefen.travelguard.MainActivity.NextGuideAfterReturn
import com.taldefen.travelguard.util.BackgroundPermissionHelper

// Draws the full-screen background surface, then shows whichever background-permission guide is pending.
@Composable
internal fun GuideDialogContent(
    activity: MainActivity,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        content = content,
    )
    when (activity.guideDialogState.value) {
        GuideDialogType.BATTERY -> {
            // Both callbacks mark the battery guide handled and clear the state. They differ only
            // in how the autostart guide is reached: directly on dismiss, or deferred until the
            // user returns on confirm.
            activity.SystemStyleGuideDialog(
                title = "设置省电策略",
                message = "为了保证更好的提供服务，请将本应用的省电策略设置为“不限制”或“无限制”。",
                confirmText = "去设置",
                dismissText = "稍后",
                onDismiss = {
                    activity.markBatteryGuideHandled()
                    activity.guideDialogState.value = GuideDialogType.NONE
                    activity.showAutoStartGuideIfNeeded()
                },
                onConfirm = {
                    activity.markBatteryGuideHandled()
                    activity.guideDialogState.value = GuideDialogType.NONE
                    activity.nextGuideAfterReturn = NextGuideAfterReturn.AUTOSTART
                    BackgroundPermissionHelper.requestIgnoreBatteryOptimizations(activity)
                },
            )
        }

        GuideDialogType.AUTOSTART -> {
            // When isHuaweiOrHonor is true, the message lists device-specific switches to change.
            // Otherwise it asks generally for autostart and background-run permission.
            val message = if (BackgroundPermissionHelper.isHuaweiOrHonor()) {
                "为保证退出页面后仍能持续定位和接收告警，请在列表中找到“游导小智”，关闭“自动管理”，并开启“允许自启动”“允许关联启动”“允许后台活动”。"
            } else {
                "为了保证退出页面后仍能持续定位和接收告警，请开启本应用的自启动和后台运行权限。"
            }
            // Autostart is the last guide in this sequence, so neither callback sets a follow-up.
            // Only confirm opens the settings screen.
            activity.SystemStyleGuideDialog(
                title = "开启自启动",
                message = message,
                confirmText = "去开启",
                dismissText = "稍后",
                onDismiss = {
                    activity.markAutoStartGuideHandled()
                    activity.guideDialogState.value = GuideDialogType.NONE
                },
                onConfirm = {
                    activity.markAutoStartGuideHandled()
                    activity.guideDialogState.value = GuideDialogType.NONE
                    BackgroundPermissionHelper.openAutoStartSettings(activity)
                },
            )
        }

        // When the state is NONE, only the surface and its content are drawn.
        GuideDialogType.NONE -> Unit
    }
}
