/*
 * Hosts the tourist home screen, reruns post-login work whenever the session user or the privacy
 * consent value changes, and turns each screen action into a navigation call. Route callbacks are
 * remembered per controller so recompositions reuse the same lambdas, and logout runs logoutFlow
 * in the passed-in scope.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.screens.TouristHomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.TouristHomeEntry(
    entry: NavBackStackEntry,
    repo: AppRepository,
    context: Context,
    navController: NavHostController,
    scope: CoroutineScope,
    privacyAccepted: MutableState<Boolean>,
) {
    // A missing session gives a null key, and logging in or out changes it, which restarts the
    // effect below.
    val userId = repo.session?.userId
    LaunchedEffect(userId, privacyAccepted.value) {
        // PostLoginEffect receives the effect's own coroutine scope, which Compose cancels when
        // either key changes or the entry leaves composition.
        PostLoginEffect(context, repo, privacyAccepted).invoke(this)
    }
    val onScanJoin = remember(navController) { { navController.navigate(AppRoutes.ScanJoin) } }
    val onCreateGroup = remember(navController) { { navController.navigate(AppRoutes.CreateGroup) } }
    val onEditGroup =
        remember(navController) { { id: String -> navController.navigate(AppRoutes.editGroup(id)) } }
    val onGroupQr =
        remember(navController) { { id: String -> navController.navigate(AppRoutes.groupQr(id)) } }
    val onGroupDetail = remember(navController) { { id: String -> navController.navigate(AppRoutes.groupDetail(id)) } }
    val onAttendance = remember(navController) { { id: String -> navController.navigate(AppRoutes.attendance(id)) } }
    val onAlerts = remember(navController) { { id: String -> navController.navigate(AppRoutes.alerts(id)) } }
    val onHistory = remember(navController) { { navController.navigate(AppRoutes.History) } }
    val onProfile = remember(navController) { { navController.navigate(AppRoutes.Profile) } }
    // The launch returns at once so the callback need not suspend; Unit makes the lambda return
    // Unit instead of the Job.
    val onLogout = remember(scope, context, repo, navController) {
        { scope.launch { logoutFlow(context, repo, navController) }; Unit }
    }
    TouristHomeScreen(
        repo = repo,
        onScanJoin = onScanJoin,
        onCreateGroup = onCreateGroup,
        onEditGroup = onEditGroup,
        onShowQr = onGroupQr,
        onOpenGroup = onGroupDetail,
        onAttendance = onAttendance,
        onAlerts = onAlerts,
        onHistory = onHistory,
        onProfile = onProfile,
        onMessages = { navController.navigate(AppRoutes.Messages) },
        onLogout = onLogout
    )
}
