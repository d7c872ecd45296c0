/*
 * Shows the signed-in user's past groups: it asks the repository to load the history, renders
 * repository.historicalGroups, and turns a tap on a group into navigation to that group's detail
 * destination.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.screens.GroupHistoryScreen

internal class GroupHistoryRoute(
    private val repository: AppRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val currentUserId = repository.session?.userId
        // The effect is keyed on the session user id. It runs on first composition and again
        // whenever that id changes, including when the session becomes null. Plain recomposition
        // does not reload.
        LaunchedEffect(currentUserId) { repository.loadGroupHistory() }
        GroupHistoryScreen(
            groups = repository.historicalGroups,
            onBack = { navController.popBackStack() },
            onOpenGroup = { groupId -> navController.navigate(AppRoutes.groupDetail(groupId)) }
        )
    }
}
