/*
 * Lists the user's conversation previews in a lazy column, each with a title, a one-line subtitle,
 * a time label and an unread badge, and passes the tapped conversation's id to the caller.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.model.ConversationPreview

/**
 * The user's conversations; tapping one opens its chat.
 */
@Composable
fun MessageListScreen(
    conversations: List<ConversationPreview>,
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit,
) {
    BackScaffold(title = "消息", onBack = onBack) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // An empty list shows one placeholder row instead of entries.
            if (conversations.isEmpty()) item { Text("暂无消息", Modifier.padding(16.dp)) }
            // Rows are keyed by conversation id, so ids must be unique in the list.
            items(conversations, key = { it.id }) { item ->
                ListItem(
                    headlineContent = { Text(item.title) },
                    supportingContent = { Text(item.subtitle, maxLines = 1) },
                    overlineContent = { Text(item.timeLabel) },
                    trailingContent = { if (item.unreadCount > 0) Badge { Text(item.unreadCount.toString()) } },
                    modifier = Modifier.clickable { onOpenConversation(item.id) },
                )
            }
        }
    }
}
