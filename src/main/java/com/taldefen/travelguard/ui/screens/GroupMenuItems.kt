/*
 * Emits dropdown entries for picking a tour group, then a divider and a create-group entry. Every
 * entry clears the shared expanded state before calling its callback, so picking or creating
 * always closes the menu.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.taldefen.travelguard.model.TourGroup

@Composable
fun GroupMenuItems(
    groups: List<TourGroup>,
    group: TourGroup?,
    onCreateGroup: () -> Unit,
    groupMenuExpanded: MutableState<Boolean>,
    onSelectGroup: (String) -> Unit
) {
    // With no groups, a single placeholder entry only closes the menu.
    if (groups.isEmpty()) {
        AppMenuItem(
            label = "暂无团队",
            icon = Icons.Rounded.Groups,
            onClick = remember { { groupMenuExpanded.value = false } })
    } else {
        // The current group's id decides which entry is shown selected, and a null group selects
        // none.
        val selectedGroupId = group?.id
        // Blank names fall back to a placeholder label. Each click lambda is remembered, keyed on
        // the callback and the item.
        groups.forEach { item ->
            AppMenuItem(
                label = item.name.ifBlank { "未命名团队" },
                icon = Icons.Rounded.Groups,
                selected = item.id == selectedGroupId,
                trailing = {
                    GroupStageChip(item)
                },
                onClick = remember(onSelectGroup, item) {
                    {
                        groupMenuExpanded.value = false
                        onSelectGroup(item.id)
                    }
                }
            )
        }
    }
    AppMenuDivider()
    AppMenuItem(
        label = "创建新的团队",
        icon = Icons.Rounded.EditCalendar,
        onClick = remember(onCreateGroup) {
            {
                groupMenuExpanded.value = false
                onCreateGroup()
            }
        }
    )
}
