/*
 * Renders the account cancellation screen as one navigation destination, passing it the shared
 * repository and a back action that pops the navigation stack.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.screens.AccountCancelScreen

internal class AccountCancelRoute(
    private val repository: AppRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Neither the animation scope nor the back stack entry is read, so this destination takes
        // no route arguments.
        AccountCancelScreen(
            repository = repository,
            onBack = { navController.popBackStack() }
        )
    }
}
