/*
 * Immutable value record for one chat message, tied to its conversation through conversationId.
 */
package com.taldefen.travelguard.model

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderName: String,
    val content: String,
    val timeLabel: String,
    val mine: Boolean
)
