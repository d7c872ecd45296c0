package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.model.TourGroup

/**
 * Attendance of a group: who has signed in and confirmed, with actions to start a roll call and
 * to open the group's alerts.
 */
@Composable
fun AttendanceScreen(
    group: TourGroup?,
    currentUserId: String,
    onBack: () -> Unit,
    onStartAttendance: () -> Unit,
    onOpenAlerts: () -> Unit,
    loading: Boolean,
    actionLoading: Boolean,
) {
    BackScaffold(title = "签到", onBack = onBack) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            if (loading || actionLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (group == null) {
                if (!loading) item { Text("未找到团队", Modifier.padding(16.dp)) }
                return@LazyColumn
            }
            val signed = group.members.count { it.signedIn }
            val confirmed = group.members.count { it.confirmed }
            item { SectionTitle("${group.name}：已签到 $signed/${group.members.size}，已确认 $confirmed") }
            item {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onStartAttendance, enabled = !actionLoading) { Text("发起签到") }
                    OutlinedButton(onClick = onOpenAlerts) { Text("查看告警") }
                }
            }
            items(group.members, key = { it.id }) { member -> MemberRow(member, member.id == currentUserId) }
        }
    }
}
