/*
 * Connects the profile screen's callbacks to the app. Most of them push a fixed route. The update
 * check calls the caller's signal, and logout runs LogoutNavigation in a coroutine on the injected
 * scope, so it lives only as long as that scope.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.screens.ProfileScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileRoute(
    private val repository: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val updateCheckSignal: () -> Unit
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onCheckUpdate = updateCheckSignal,
            onOpenHistory = { navController.navigate(AppRoutes.History) },
            onOpenPrivacyPolicy = { navController.navigate(AppRoutes.PrivacyPolicy) },
            onOpenUserAgreement = { navController.navigate(AppRoutes.UserAgreement) },
            onOpenAccountCancel = { navController.navigate(AppRoutes.AccountCancel) },
            onLogout = {
                scope.launch { LogoutNavigation(context, repository, navController).run() }
            }
        )
    }
}
