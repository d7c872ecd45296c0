/*
 * Immutable summary of one conversation, holding plain string labels and an integer unread count.
 */
package com.taldefen.travelguard.model

data class ConversationPreview(
    val id: String,
    val title: String,
    val subtitle: String,
    val timeLabel: String,
    val unreadCount: Int
)
