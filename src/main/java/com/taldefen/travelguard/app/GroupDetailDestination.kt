/*
 * Shows one group's detail screen for a navigation entry. A polling coroutine keyed on the group
 * id loads the data and keeps refreshing it. The screen stays in a loading state until that first
 * load finishes and the repository's own loading flags clear.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.screens.GroupDetailScreen

internal class GroupDetailDestination(
    private val repository: AppRepository,
    private val navController: NavHostController,
) {
    @Composable
    fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing groupId argument becomes an empty string, which is still used for polling and
        // lookups.
        val groupId = entry.arguments?.getString("groupId").orEmpty()
        // Keyed on groupId, so switching groups creates a fresh flag and restarts the polling
        // effect below.
        val loadFinished = remember(groupId) { mutableStateOf(false) }
        LaunchedEffect(groupId) {
            pollGroupData(repository, groupId, loadFinished)
        }
        val loading = !loadFinished.value || repository.guideLoading || repository.touristLoading || repository.extrasLoading
        GroupDetailScreen(
            repository = repository,
            group = repository.findGroup(groupId),
            alerts = repository.alertsForGroup(groupId),
            onBack = remember(navController) { { navController.popBackStack() } },
            isLoading = loading,
        )
    }
}
