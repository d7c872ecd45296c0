/*
 * Hosts the login screen and wires its callbacks. A successful login records privacy acceptance,
 * saves the session, registers push, starts the post-login permission flow and starts data loading
 * in the background. It then navigates to the home screen for the user's role. Scan-register opens
 * the join route, and the before-action callback also records privacy acceptance.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.PushLoginRegistrar
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.LoginResult
import com.taldefen.travelguard.model.UserRole
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.LoginScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginDestination(
    private val repository: AppRepository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val privacyAccepted: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Remembering the lambdas keeps the same instances across recompositions while their keys
        // are unchanged.
        val onLoginSuccess = remember(context, scope, repository, navController) {
            { result: LoginResult ->
                markPrivacyAccepted(context, privacyAccepted)
                AuthStorage(context).saveSession(result.session)
                PushLoginRegistrar.registerAfterLogin(context, result.session)
                startPostLoginPermissionFlow(context)
                context.toast("登录成功，正在注册推送通道")
                // Launched on the injected scope rather than awaited, so navigation happens
                // without waiting for loading to finish.
                scope.launch { repository.loadAfterLogin() }
                // Guides go to GuideHome, and every other role goes to TouristHome.
                navController.navigate(
                    if (result.session.role == UserRole.GUIDE) AppRoutes.GuideHome else AppRoutes.TouristHome,
                ) {
                    // Popping Login inclusively keeps Back on the home screen from returning to
                    // login, and launchSingleTop avoids stacking a duplicate home destination.
                    popUpTo(AppRoutes.Login) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        val onScanRegister = remember(navController) {
            { navController.navigate(AppRoutes.ScanRegisterJoin) }
        }
        val onPrivacyAccept = remember(context) {
            { markPrivacyAccepted(context, privacyAccepted) }
        }
        LoginScreen(
            repo = repository,
            onLoginSuccess = onLoginSuccess,
            onOpenScanRegister = onScanRegister,
            onBeforeAction = onPrivacyAccept,
        )
    }
}
