package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.TourGroup

/**
 * Read-only view of one group: its settings, members and alerts.
 */
@Composable
fun GroupDetailScreen(
    repository: AppRepository,
    group: TourGroup?,
    alerts: List<SafetyAlert>,
    onBack: () -> Unit,
    isLoading: Boolean,
) {
    val myId = repository.session?.userId?.toString()
    BackScaffold(title = group?.name?.ifBlank { null } ?: "团队详情", onBack = onBack) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            if (isLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (group == null) {
                if (!isLoading) item { Text("未找到团队", Modifier.padding(16.dp)) }
                return@LazyColumn
            }
            item {
                Card(Modifier.fillMaxWidth().padding(16.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(group.name, style = MaterialTheme.typography.titleLarge)
                        groupInfoLines(group).forEach { Text(it) }
                    }
                }
            }
            item { SectionTitle("团员（${group.members.size}）") }
            items(group.members, key = { "m-" + it.id }) { member -> MemberRow(member, member.id == myId) }
            item { SectionTitle("告警（${alerts.size}）") }
            items(alerts, key = { "a-" + it.id }) { AlertRow(it) }
        }
    }
}

internal fun groupInfoLines(group: TourGroup): List<String> = listOfNotNull(
    group.groupCode.ifBlank { null }?.let { "团号：$it" },
    "导游：${group.guideName}",
    "行程：${group.tripStartDate} ~ ${group.tripEndDate}",
    "人数：${group.memberCount}/${group.totalLimit}，已签到 ${group.signedCount}",
    "安全半径：${group.safeRadiusMeters} 米",
    if (group.scheduleType == ScheduleType.ALL_DAY) "监护：全天" else "监护：每日 ${group.dailyStartTime}-${group.dailyEndTime}",
    "状态：${group.groupStageName.ifBlank { group.status }}",
    group.note.ifBlank { null }?.let { "备注：$it" },
)

@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
internal fun MemberRow(member: GroupMember, isMe: Boolean) {
    val state = listOfNotNull(
        if (member.signedIn) "已签到" else "未签到",
        if (member.confirmed) "已确认" else null,
        if (member.outsideFence) "超出范围" else null,
        if (member.batteryPercent >= 0) "电量 ${member.batteryPercent}%" else null,
    ).joinToString(" · ")
    ListItem(
        headlineContent = { Text(member.name + (if (member.isGuide) "（导游）" else "") + (if (isMe) "（我）" else "")) },
        supportingContent = { Text(state) },
        trailingContent = { Text(member.lastSeenLabel) },
    )
}

@Composable
internal fun AlertRow(alert: SafetyAlert, modifier: Modifier = Modifier) {
    ListItem(
        headlineContent = { Text(alert.title.ifBlank { "告警" } + if (alert.resolved) "（已处理）" else "") },
        supportingContent = { Text(listOf(alert.memberName, alert.message).filter { it.isNotBlank() }.joinToString("：")) },
        trailingContent = { Text(alert.createdAtLabel) },
        modifier = modifier,
    )
}
