package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.screens.ProfileScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable route body for the profile destination; each action either navigates by route string
 * or delegates work, so the screen itself holds no navigation logic.
 */
internal class ProfileRoute(
    private val repository: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val updateCheckSignal: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(
            repository = repository,
            onBack = { navController.popBackStack() },
            onCheckUpdate = updateCheckSignal,
            onOpenHistory = { navController.navigate("history") },
            onOpenPrivacyPolicy = { navController.navigate("privacy_policy") },
            onOpenUserAgreement = { navController.navigate("user_agreement") },
            onOpenAccountCancel = { navController.navigate("account_cancel") },
            onLogout = {
                val ctx = context
                this@ProfileRoute.scope.launch(
                    block = { LogoutNavigation(ctx, repository, navController).run() }
                )
            }
        )
    }
}
