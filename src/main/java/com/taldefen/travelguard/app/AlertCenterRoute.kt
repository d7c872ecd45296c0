/*
 * Renders the alert center for one group by reading its id from the back-stack entry, starting an
 * alert load for it, and passing the repository's alerts, group and current user id to
 * AlertCenterScreen. Alert clicks and attendance confirmation run in the supplied coroutine scope
 * and report failures as toasts. A successful confirmation refreshes the group's realtime bundle
 * and then its alerts.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.AlertCenterScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AlertCenterRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val context: Context,
    private val scope: CoroutineScope,
) : NavRouteContent {
    @Composable
    override fun Content(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument becomes an empty id, and that empty id still reaches every repository
        // call below.
        val groupId = entry.arguments?.getString("groupId").orEmpty()

        // Keyed on groupId, so the loading flag starts false again whenever a different group is
        // shown.
        var attendanceLoading by remember(groupId) { mutableStateOf(false) }

        // Restarts only when groupId changes, not on each recomposition.
        LaunchedEffect(groupId) {
            repo.loadAlerts(groupId)
        }
        val alerts = repo.alertsForGroup(groupId)
        val group = repo.findGroup(groupId)

        AlertCenterScreen(
            alerts = alerts,
            group = group,
            currentUserId = repo.session?.userId?.toString().orEmpty(),
            attendanceConfirmLoading = attendanceLoading,
            onBack = { navController.popBackStack() },
            onCallItem = { item -> toast(context, "请直接联系：$item") },
            onAlertClick = { alertId ->
                scope.launch {
                    // On failure the exception message is toasted, or an empty string if the
                    // message is null; no reload follows.
                    runCatching { repo.acknowledgeAlert(alertId) }
                        .onFailure { toast(context, it.message.orEmpty()) }
                }
            },
            onConfirmAttendance = {
                scope.launch {
                    // Set before the request so loading covers both the confirmation and the
                    // refreshes, and cleared below on success and on failure alike, because
                    // runCatching catches the exception.
                    attendanceLoading = true
                    runCatching { repo.confirmAttendance(groupId) }
                        .onSuccess {
                            toast(context, "签到已确认")
                            repo.loadGroupRealtimeBundle(groupId)
                            repo.loadAlerts(groupId)
                        }
                        .onFailure { toast(context, it.message ?: "确认签到失败") }
                    attendanceLoading = false
                }
            },
        )
    }
}
