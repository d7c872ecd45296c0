/*
 * Renders the chat route. It takes the conversation id from the back-stack entry, finds the
 * matching conversation for the title and starts message loading for that id. It passes the
 * repository's messages to ChatScreen, and sends typed text through the injected coroutine scope.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.ChatScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatRouteContent(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument gives an empty id instead of null, and the lookup and the repository
        // calls below use that empty id as is.
        val conversationId = entry.arguments?.getString("conversationId").orEmpty()
        val conversation = repo.conversations.firstOrNull { it.id == conversationId }
        // Keyed on the id, so loading runs again only when the route shows a different
        // conversation, not on every recomposition.
        LaunchedEffect(conversationId) {
            loadChatMessages(repo, conversationId)
        }
        ChatScreen(
            title = conversation?.title ?: "聊天",
            messages = repo.chatMessages(conversationId),
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onSend = remember(scope, repo, conversationId, context) {
                { text: String ->
                    scope.launch {
                        // Send errors are caught here and shown as a toast with the exception
                        // message, or a fixed fallback text when the message is null.
                        runCatching { repo.sendMessage(conversationId, text) }
                            .onFailure { toast(context, it.message ?: "发送失败") }
                    }
                    Unit
                }
            }
        )
    }
}
