/*
 * Hosts the scan-to-join screen. On input it launches a coroutine that asks the repository to join
 * a group. On success it shows a toast and replaces the scan route with the tourist home. On
 * failure it shows the error text and pops back. Each callback is remembered on the values it
 * captures, so the screen gets the same lambda across recompositions.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.ScanJoinScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScanJoinRouteContent(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val context: Context
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScanJoinScreen(
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onJoin = remember(scope, repo, context, navController) {
                { input: String ->
                    scope.launch {
                        // A null result from joinGroup becomes an IllegalStateException through
                        // error, so it takes the same failure path as a thrown exception.
                        runCatching { repo.joinGroup(input) ?: error("加入失败") }
                            .onSuccess {
                                toast(context, "加入团队成功")
                                navController.navigate(AppRoutes.TouristHome) {
                                    // Removes ScanJoin itself from the back stack, so Back from
                                    // the tourist home skips the scanner.
                                    popUpTo(AppRoutes.ScanJoin) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                            .onFailure {
                                toast(context, it.message ?: "加入失败")
                                // Any failure also closes this screen, returning to whichever
                                // route opened it.
                                navController.popBackStack()
                            }
                    }
                    // Returns Unit so the lambda yields Unit rather than the Job from launch.
                    Unit
                }
            }
        )
    }
}
