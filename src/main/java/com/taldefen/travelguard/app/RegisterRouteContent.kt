/*
 * Hosts the scan-register screen and runs the post-login steps once it reports a LoginResult. It
 * records privacy acceptance, saves the session, registers push with that session, starts the
 * permission flow and shows a toast. It then moves to the tourist home. All of this runs directly
 * inside the callback, in the order written, with no coroutine.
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
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.ScanRegisterJoinScreen

internal class RegisterRouteContent(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val context: Context,
    private val privacyAcceptedState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScanRegisterJoinScreen(
            repo = repo,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onLogin = remember(context, navController) {
                { result: LoginResult ->
                    markPrivacyAccepted(context, privacyAcceptedState)
                    // Each login creates a new AuthStorage over the context and saves the session
                    // the callback received.
                    AuthStorage(context).saveSession(result.session)
                    PushLoginRegistrar.registerAfterLogin(context, result.session)
                    startPostLoginPermissionFlow(context)
                    toast(context, "入团成功")
                    navController.navigate(AppRoutes.TouristHome) {
                        // Popping up to and including Login takes it off the back stack, so Back
                        // from the tourist home does not return to the login screen.
                        popUpTo(AppRoutes.Login) { inclusive = true }
                        // launchSingleTop keeps a second TouristHome from being stacked when it is
                        // already on top.
                        launchSingleTop = true
                    }
                    Unit
                }
            }
        )
    }
}
