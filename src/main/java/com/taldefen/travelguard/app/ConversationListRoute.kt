/*
 * Shows the conversation list by loading conversations for the current session and handing the
 * repository's list to MessageListScreen. Tapping a conversation navigates to its chat route, and
 * back pops the stack.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.screens.MessageListScreen

class ConversationListRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
) : NavRouteContent {
    @Composable
    override fun Content(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val uid = repo.session?.userId
        // Keyed on the user id, so a new login or logout triggers a fresh load, and a null id
        // still loads.
        LaunchedEffect(uid) {
            repo.loadConversations()
        }
        MessageListScreen(
            conversations = repo.conversations,
            onBack = { navController.popBackStack() },
            onOpenConversation = { id -> navController.navigate(AppRoutes.chat(id)) },
        )
    }
}
