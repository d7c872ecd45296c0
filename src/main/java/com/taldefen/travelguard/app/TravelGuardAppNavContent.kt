/*
 * Supplies the home destination's composable content. It runs the repository's post-login load
 * once privacy is accepted, shows GuideHomeScreen, and maps each of its callbacks to a navigation
 * route. Logout runs on the injected coroutine scope and clears session state before returning to
 * login.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.PushSessionStore
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.location.LocationForegroundService
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.screens.GuideHomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TravelGuardAppNavContent(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val privacyAccepted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
        val uid = repo.session?.userId
        val policyAccepted = privacyAccepted.value
        // The effect restarts whenever the user id or the privacy flag changes, so a new login or
        // a later acceptance triggers another load call. It reads privacyAccepted.value at run
        // time and skips loading while the policy is unaccepted.
        LaunchedEffect(uid, policyAccepted) {
            if (privacyAccepted.value) repo.loadAfterLoginOnce()
        }
        GuideHomeScreen(
            repo = repo,
            onScanJoin = { navController.navigate(AppRoutes.ScanJoin) },
            onCreateGroup = { navController.navigate(AppRoutes.CreateGroup) },
            onEditGroup = { navController.navigate(AppRoutes.editGroup(it)) },
            onGroupQr = { navController.navigate(AppRoutes.groupQr(it)) },
            onGroupDetail = { navController.navigate(AppRoutes.groupDetail(it)) },
            onAttendance = { navController.navigate(AppRoutes.attendance(it)) },
            onAlerts = { navController.navigate(AppRoutes.alerts(it)) },
            onHistory = { navController.navigate(AppRoutes.History) },
            onProfile = { navController.navigate(AppRoutes.Profile) },
            onMessages = { navController.navigate(AppRoutes.Messages) },
            onLogout = {
                scope.launch {
                    // These steps run in sequence in one coroutine, so navigation happens only
                    // after logout returns.
                    LocationForegroundService.stop(context)
                    repo.logout()
                    PushSessionStore.clearLoggedInAccount(context)
                    navController.navigate(AppRoutes.Login) {
                        // Popping up to the graph id with inclusive set clears every back stack
                        // entry, so Back cannot return to signed-in screens.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                }
            },
        )
    }
}
