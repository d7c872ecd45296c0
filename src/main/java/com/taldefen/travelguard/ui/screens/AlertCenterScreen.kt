package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup

/**
 * A group's alerts. Tapping an open alert acknowledges it; a member who is not the guide can
 * confirm attendance here.
 */
@Composable
fun AlertCenterScreen(
    alerts: List<SafetyAlert>,
    group: TourGroup?,
    currentUserId: String,
    attendanceConfirmLoading: Boolean,
    onBack: () -> Unit,
    onCallItem: (String) -> Unit,
    onAlertClick: (String) -> Unit,
    onConfirmAttendance: () -> Unit,
) {
    val me = group?.members?.firstOrNull { it.id == currentUserId }
    val isGuide = me?.isGuide == true || group?.guideUserId?.toString() == currentUserId
    BackScaffold(title = "告警中心", onBack = onBack) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            if (group != null && !isGuide) {
                item {
                    Button(
                        onClick = onConfirmAttendance,
                        enabled = !attendanceConfirmLoading && me?.confirmed != true,
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    ) { Text(if (me?.confirmed == true) "已确认签到" else "确认签到") }
                }
            }
            if (alerts.isEmpty()) item { Text("暂无告警", Modifier.padding(16.dp)) }
            items(alerts, key = { it.id }) { alert ->
                Column {
                    AlertRow(alert, Modifier.clickable(enabled = !alert.resolved) { onAlertClick(alert.id) })
                    val member = group?.members?.firstOrNull { it.id == alert.memberId }
                    val contact = member?.phone?.ifBlank { null } ?: alert.memberName
                    if (contact.isNotBlank()) {
                        TextButton(onClick = { onCallItem(contact) }, Modifier.padding(start = 8.dp)) { Text("联系 $contact") }
                    }
                }
            }
        }
    }
}
