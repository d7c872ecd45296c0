/*
 * Lists the user's past tour groups under a back bar, one row per group with its name, trip dates,
 * head count and stage, and passes the tapped group's id to the caller.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.model.TourGroup

/**
 * Past groups of the user; tapping one opens its detail.
 */
@Composable
fun GroupHistoryScreen(
    groups: List<TourGroup>,
    onBack: () -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    BackScaffold(title = "历史团队", onBack = onBack) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // An empty list shows a single placeholder row, and the items call below then adds
            // nothing.
            if (groups.isEmpty()) item { Text("暂无历史团队", Modifier.padding(16.dp)) }
            // Rows are keyed by group id, so ids must be unique in the list; the lazy column
            // throws on a duplicate key.
            items(groups, key = { it.id }) { group ->
                ListItem(
                    headlineContent = { Text(group.name.ifBlank { "未命名团队" }) },
                    supportingContent = { Text("${group.tripStartDate} ~ ${group.tripEndDate} · ${group.memberCount} 人") },
                    trailingContent = { Text(group.groupStageName.ifBlank { group.status }) },
                    modifier = Modifier.clickable { onOpenGroup(group.id) },
                )
            }
        }
    }
}
