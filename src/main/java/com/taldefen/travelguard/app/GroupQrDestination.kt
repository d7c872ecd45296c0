/*
 * Shows the QR screen for the group id taken from the navigation arguments, with the repository
 * and a back action that pops the navigation stack.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.screens.GroupQrScreen

internal class GroupQrDestination(
    private val repo: AppRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing "groupId" argument becomes an empty string instead of null.
        val groupId = entry.arguments?.getString("groupId").orEmpty()
        val pop: () -> Unit = remember(navController) { { navController.popBackStack() } }
        GroupQrScreen(repo, groupId, pop)
    }
}
