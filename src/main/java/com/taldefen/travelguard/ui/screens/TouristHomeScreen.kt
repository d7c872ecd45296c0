/*
 * Builds the tourist's home screen from AppRepository reads: the joined group, its itinerary, the
 * latest own health report, the lecture and its AI chat. A LaunchedEffect keyed on the group id
 * loads that group's data each time the joined group changes. Form fields and the map focus live
 * in remembered state. One busy state is handed to runHomeAction for every submit, question and
 * confirmed leave, and its negation is the first argument of every HomeButtons row. Leaving the
 * group runs only after HomeConfirmDialog confirms a HomeConfirm.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.MapFocusRequest
import com.taldefen.travelguard.ui.common.MapFocusTarget
import com.taldefen.travelguard.ui.common.toast

/**
 * The tourist's home: the joined group on the map with its counts and pages, leaving the group,
 * the itinerary, the health report (latest one and a new one) and the lecture with its AI
 * questions.
 */
@Composable
fun TouristHomeScreen(
    repo: AppRepository,
    onScanJoin: () -> Unit,
    onCreateGroup: () -> Unit,
    onEditGroup: (String) -> Unit,
    onShowQr: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
    onAttendance: (String) -> Unit,
    onAlerts: (String) -> Unit,
    onHistory: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
    onMessages: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read directly on each composition; null switches the body to the loading or join hint.
    val group = repo.currentTouristGroup()
    // Kept as the state object rather than a delegate because runHomeAction receives the state
    // itself.
    val busy = remember { mutableStateOf(false) }
    // Non-null means HomeConfirmDialog is shown; its onClose sets this back to null.
    var confirm by remember { mutableStateOf<HomeConfirm?>(null) }
    // Each guide tap builds a request with the token one higher, starting from 1 when null, so a
    // repeated tap on the same target yields a new, unequal request.
    var focus by remember { mutableStateOf<MapFocusRequest?>(null) }
    var unwell by remember { mutableStateOf(false) }
    var temperature by remember { mutableStateOf("") }
    var symptoms by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var question by remember { mutableStateOf("") }

    // Loads members, alerts, itinerary, health reports and lecture of the joined group.
    LaunchedEffect(group?.id) {
        group?.let { runCatching { loadGroupRealtimeBundleFor(repo, it.id) } }
    }

    // A blank group name falls back to the team label; no group gives the tourist home label.
    HomeScaffold(title = group?.name?.ifBlank { "我的团队" } ?: "游客首页") {
        if (group == null) {
            // touristLoading tells a load still running apart from not having joined any group.
            Text(if (repo.touristLoading) "加载中…" else "尚未加入团队，请扫码入团")
        } else {
            HomeGroupSummary(group, repo.currentTouristMember()?.id, repo.lostContactMemberIds(group.id), focus)
            HomeButtons(
                !busy.value,
                "查看导游" to { focus = MapFocusRequest((focus?.token ?: 0L) + 1, MapFocusTarget.GUIDE) },
                "团队详情" to { onOpenGroup(group.id) },
                "签到" to { onAttendance(group.id) },
                "告警" to { onAlerts(group.id) },
                "团队二维码" to { onShowQr(group.id) },
                "编辑团队" to { onEditGroup(group.id) },
                "退出团队" to {
                    // The leave call is only wrapped here; it runs after the dialog confirms,
                    // through runHomeAction in HomeConfirmDialog below, and homeCall receives the
                    // success and failure texts.
                    confirm = HomeConfirm("确定退出团队“${group.name}”？") {
                        homeCall(context, "已退出团队", "退团失败") { repo.leaveGroup(group.id) }
                    }
                },
            )

            HomeSectionTitle("行程")
            // A blank endTime drops the dash, so "09:00" to "11:00" shows as "09:00-11:00" and a
            // lone start shows just "09:00".
            val itinerary = repo.itineraryForGroup(group.id)
            if (itinerary.isEmpty()) Text("暂无行程")
            itinerary.forEach { item ->
                Text("${item.startTime}${if (item.endTime.isNotBlank()) "-${item.endTime}" else ""}  ${item.title}  ${item.location}")
            }

            HomeSectionTitle("健康上报")
            // Symptoms are joined with an enumeration comma; null shows the no-report text.
            val latest = repo.latestMyHealthReport(group.id)
            Text(
                if (latest == null) "暂无上报"
                else "最近：${latest.status} ${latest.temperature} ${latest.symptoms.joinToString("、")} ${latest.createdAtLabel}",
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = unwell, onCheckedChange = { unwell = it })
                Text("身体不适")
            }
            OutlinedTextField(value = temperature, onValueChange = { temperature = it }, label = { Text("体温") })
            OutlinedTextField(value = symptoms, onValueChange = { symptoms = it }, label = { Text("症状（逗号分隔）") })
            OutlinedTextField(value = remark, onValueChange = { remark = it }, label = { Text("备注") })
            HomeButtons(
                !busy.value,
                "提交健康表" to {
                    runHomeAction(scope, busy) {
                        // Splits on both ASCII and full-width commas, trims and drops empty
                        // entries, so "cough， fever,," becomes [cough, fever].
                        val symptomList = symptoms.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                        runCatching {
                            // Status comes from the checkbox. A null result gives no toast and no
                            // error, and the form fields are not cleared after a submit.
                            repo.submitHealthReport(group.id, if (unwell) "不适" else "正常", temperature.trim(), symptomList, remark.trim())
                        }.onSuccess { if (it != null) context.toast("健康表已提交") }
                            .onFailure { context.toast(it.message ?: "提交健康表失败") }
                    }
                },
            )

            HomeSectionTitle("景点讲解")
            val lecture = repo.lectureForGroup(group.id)
            if (lecture == null) {
                Text("暂无讲解")
            } else {
                Text("${lecture.scenicName} ${lecture.title} ${lecture.durationLabel}")
                if (lecture.subtitle.isNotBlank()) Text(lecture.subtitle)
                // Each preset question becomes a button that only fills the question field;
                // sending still needs the ask button.
                HomeButtons(!busy.value, *lecture.questions.map { it to { question = it } }.toTypedArray())
            }
            OutlinedTextField(value = question, onValueChange = { question = it }, label = { Text("向 AI 提问") })
            HomeButtons(
                !busy.value,
                "提问" to {
                    runHomeAction(scope, busy) {
                        // The question is sent untrimmed. It is cleared only on a non-null reply,
                        // and on failure the text stays and the message is toasted.
                        runCatching { repo.askLectureAi(group.id, question) }
                            .onSuccess { if (it != null) question = "" }
                            .onFailure { context.toast(it.message ?: "智能讲解失败") }
                    }
                },
            )
            repo.lectureChatsForGroup(group.id).forEach { item ->
                Text("问：${item.question}")
                Text("答：${item.answer}")
            }
        }
        // This row is shown whether or not a group is joined.
        HomeButtons(
            !busy.value,
            "扫码入团" to onScanJoin,
            "新建团队" to onCreateGroup,
            "消息" to onMessages,
            "历史团队" to onHistory,
            "我的" to onProfile,
            "退出登录" to onLogout,
        )
    }
    // The confirmed action goes through runHomeAction, so it shares the busy state with the other
    // actions.
    HomeConfirmDialog(confirm, onClose = { confirm = null }) { runHomeAction(scope, busy, it.action) }
}
