/*
 * Thin suspend wrapper that forwards a conversation id to the repository's message load.
 */
package com.taldefen.travelguard.app

import com.taldefen.travelguard.data.AppRepository

internal suspend fun loadChatMessages(repo: AppRepository, conversationId: String) =
    repo.loadChatMessages(conversationId)
