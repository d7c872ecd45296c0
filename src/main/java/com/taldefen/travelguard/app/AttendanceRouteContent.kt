/*
 * Shows the attendance screen for the group whose id comes from the navigation arguments, backed
 * by the repository's cached group and loading flags. Entering or changing the group starts a
 * detail refresh, and the screen keeps showing a spinner until that refresh ends. Starting
 * attendance runs in the caller's scope, shows a toast for the outcome and marks the action as
 * busy meanwhile.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.AttendanceScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AttendanceRouteContent(
    repo: AppRepository,
    navController: NavHostController,
    scope: CoroutineScope,
    context: Context,
    entry: NavBackStackEntry,
) {
    // A missing argument gives an empty id, which is still passed on to the repository.
    val gid = entry.arguments?.getString("groupId").orEmpty()
    // Keying remember on gid resets both flags when the route switches to another group.
    var groupLoaded by remember(gid) { mutableStateOf(false) }
    var actionLoading by remember(gid) { mutableStateOf(false) }

    LaunchedEffect(gid) {
        groupLoaded = false
        // Failures are swallowed, so groupLoaded still turns true and the spinner stops even when
        // the refresh fails.
        runCatching { repo.refreshSingleGroupDetail(gid) }
        groupLoaded = true
    }

    AttendanceScreen(
        group = repo.findGroup(gid),
        currentUserId = repo.session?.userId?.toString().orEmpty(),
        onBack = { navController.popBackStack() },
        onStartAttendance = {
            scope.launch {
                actionLoading = true
                runCatching { repo.startAttendance(gid) }
                    .onSuccess { context.toast("签到已发起，已通知团员") }
                    .onFailure { context.toast(it.message ?: "发起签到失败") }
                // Reached after either outcome, because runCatching catches the exception.
                actionLoading = false
            }
        },
        onOpenAlerts = { navController.navigate(AppRoutes.alerts(gid)) },
        loading = !groupLoaded || repo.guideLoading || repo.touristLoading || repo.extrasLoading,
        actionLoading = actionLoading,
    )
}
