/*
 * Provides the building blocks the home screens are assembled from: menu rows, a stage chip, a
 * scrolling scaffold, wrapping rows of labelled buttons, a map summary of a group and a
 * confirmation dialog. Work runs through runHomeAction, which guards a busy flag owned by the
 * caller, and through homeCall, which turns a call's outcome into a toast. A HomeConfirm carries a
 * pending suspend action from a button to HomeConfirmDialog, which hands it back to the caller on
 * confirm.
 */
package com.taldefen.travelguard.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldefen.travelguard.location.LocationStore
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.ui.common.MapCameraMemory
import com.taldefen.travelguard.ui.common.MapFocusRequest
import com.taldefen.travelguard.ui.common.TencentMapCard
import com.taldefen.travelguard.ui.common.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Parts shared by the guide and tourist home screens.

@Composable
fun AppMenuItem(
    label: String,
    icon: ImageVector,
    selected: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The selected row is drawn in bold. The trailing slot is passed through unchanged and may be
    // null.
    DropdownMenuItem(
        text = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        trailingIcon = trailing,
        onClick = onClick,
    )
}

@Composable
fun AppMenuDivider() {
    HorizontalDivider()
}

/**
 * Shows the stage name, or, when it is blank, an in-progress or ended label chosen by isActive.
 * The text is small and blue on a rounded light-blue background.
 */
@Composable
fun GroupStageChip(group: TourGroup) {
    Text(
        text = group.groupStageName.ifBlank { if (group.isActive) "进行中" else "已结束" },
        fontSize = 12.sp,
        color = Color(0xFF1677FF),
        modifier = Modifier
            .background(Color(0xFFEEF5FF), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A destructive action waiting for the user's confirmation. */
internal class HomeConfirm(val message: String, val action: suspend () -> Unit)

/** Runs one action at a time: while busy is set, further taps are ignored. */
internal fun runHomeAction(scope: CoroutineScope, busy: MutableState<Boolean>, action: suspend () -> Unit) {
    /**
     * The check and the set happen before launching, so any further tap made before the action
     * completes finds busy already true and returns.
     */
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            action()
        } finally {
            // Clears the flag even when the action throws or the coroutine is cancelled, so a
            // failure does not leave the buttons disabled.
            busy.value = false
        }
    }
}

/** Calls the repository and reports the outcome as a toast. */
internal suspend fun homeCall(context: Context, success: String, failure: String, call: suspend () -> Unit) {
    // The exception's own message wins; the fixed failure text is only used when that message is
    // null.
    runCatching { call() }
        .onSuccess { context.toast(success) }
        .onFailure { context.toast(it.message ?: failure) }
}

@Composable
internal fun HomeScaffold(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * The group on the map with its member, sign-in and alert counts. The map fits the group until
 * the user moves it, starts tracking or focuses someone; a group whose camera is stored opens
 * where the user left it.
 */
@Composable
internal fun HomeGroupSummary(group: TourGroup, selfMemberId: String?, lostContactMemberIds: Set<String>, focusRequest: MapFocusRequest?) {
    // Starts true only for a group with no stored camera and is reset per group id. Either
    // callback below turns it off for as long as this group stays shown.
    var autoFit by remember(group.id) { mutableStateOf(group.id !in MapCameraMemory.cameras) }
    // A pending focus request makes the map receive autoFit false without clearing the flag.
    // Auto-fit therefore only resumes if the request becomes null again and no gesture or tracking
    // happened in between.
    TencentMapCard(
        group = group,
        currentLocation = LocationStore.currentLocation,
        lostContactMemberIds = lostContactMemberIds,
        selfMemberId = selfMemberId,
        autoFit = autoFit && focusRequest == null,
        focusRequest = focusRequest,
        onUserGesture = { autoFit = false },
        onTrackingStart = { autoFit = false },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("成员 ${group.memberCount}")
        Text("已签到 ${group.signedCount}")
        Text("告警 ${group.alertCount}")
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HomeButtons(enabled: Boolean = true, vararg buttons: Pair<String, () -> Unit>) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        buttons.forEach { (label, onClick) ->
            OutlinedButton(onClick = onClick, enabled = enabled) { Text(label) }
        }
    }
}

@Composable
internal fun HomeSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
internal fun HomeConfirmDialog(confirm: HomeConfirm?, onClose: () -> Unit, onConfirm: (HomeConfirm) -> Unit) {
    // With nothing pending, the dialog is not drawn at all.
    confirm ?: return
    // Confirm closes the dialog before handing the same HomeConfirm to the caller. Dismissing or
    // tapping outside only closes it, and the action is dropped.
    AlertDialog(
        onDismissRequest = onClose,
        text = { Text(confirm.message) },
        confirmButton = {
            TextButton(onClick = {
                onClose()
                onConfirm(confirm)
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}
