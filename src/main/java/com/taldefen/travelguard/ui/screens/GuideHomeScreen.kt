/*
 * Shows the guide's home for the group the repository returns as currently selected, and reloads
 * that group's live data whenever the selected id changes. Group and member buttons either
 * navigate through the callbacks or run repository calls through runHomeAction. All of them share
 * one busy flag, which disables every button row while a call is in flight. Ending the group,
 * transferring it and removing a member only store a pending HomeConfirm; the dialog at the end
 * runs it once confirmed. Tapping a member's name issues a new focus request, which the summary
 * hands to the map.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.MapFocusRequest
import com.taldefen.travelguard.ui.common.MapFocusTarget

/**
 * The guide's home: the selected group (switched through the group menu) on the map with its
 * counts, the group's pages and actions, and each member with transfer, remove and alert-exempt.
 */
@Composable
fun GuideHomeScreen(
    repo: AppRepository,
    onScanJoin: () -> Unit,
    onCreateGroup: () -> Unit,
    onEditGroup: (String) -> Unit,
    onGroupQr: (String) -> Unit,
    onGroupDetail: (String) -> Unit,
    onAttendance: (String) -> Unit,
    onAlerts: (String) -> Unit,
    onHistory: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
    onMessages: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on every recomposition. When the returned group's id changes, the effect keyed on that
    // id below restarts.
    val group = repo.currentGuideGroup()
    val groupMenuExpanded = remember { mutableStateOf(false) }
    // One flag for the whole screen: while any action runs, every button row here is disabled,
    // including the navigation buttons.
    val busy = remember { mutableStateOf(false) }
    // At most one confirmation is pending; a later tap replaces an earlier one that was not yet
    // answered.
    var confirm by remember { mutableStateOf<HomeConfirm?>(null) }
    // Null until the first member tap. While it stays null, the summary keeps auto-fit on.
    var focus by remember { mutableStateOf<MapFocusRequest?>(null) }

    // Loads the members, alerts and extras of the group shown, again whenever the group changes.
    LaunchedEffect(group?.id) {
        // Load failures are swallowed, and the screen keeps showing whatever the repository
        // already holds.
        group?.let { runCatching { loadGroupRealtimeBundleFor(repo, it.id) } }
    }

    HomeScaffold(title = "带队首页") {
        Box {
            OutlinedButton(onClick = { groupMenuExpanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(group?.name?.ifBlank { "未命名团队" } ?: "选择团队")
            }
            DropdownMenu(expanded = groupMenuExpanded.value, onDismissRequest = { groupMenuExpanded.value = false }) {
                GroupMenuItems(
                    groups = repo.activeGuideGroups(),
                    group = group,
                    onCreateGroup = onCreateGroup,
                    groupMenuExpanded = groupMenuExpanded,
                    onSelectGroup = { repo.selectGuideGroup(it) },
                )
            }
        }
        // A null group covers both the loading state and having no active group. guideLoading
        // chooses which text appears.
        if (group == null) {
            Text(if (repo.guideLoading) "加载中…" else "暂无进行中的团队")
        } else {
            // The session's user id is passed as text for selfMemberId; it is null when there is
            // no session.
            HomeGroupSummary(group, repo.session?.userId?.toString(), repo.lostContactMemberIds(group.id), focus)
            HomeButtons(
                !busy.value,
                "编辑团队" to { onEditGroup(group.id) },
                "团队二维码" to { onGroupQr(group.id) },
                "团队详情" to { onGroupDetail(group.id) },
                "签到" to { onAttendance(group.id) },
                "告警" to { onAlerts(group.id) },
                (if (group.supervisionEnabled) "临时解散" else "恢复监管") to {
                    // The flag passed is the current supervisionEnabled, the same value that picks
                    // the label: with supervision on the button reads as a temporary dismissal,
                    // with it off as restoring supervision.
                    runHomeAction(scope, busy) {
                        temporaryDismissGroupAndNotify(repo, group, context, group.supervisionEnabled)
                    }
                },
                "结束团队" to {
                    // Ending the group only stores the confirmation; finishGroupAndReload runs
                    // later, under runHomeAction, after the user confirms.
                    confirm = HomeConfirm("确定结束团队“${group.name}”？") { finishGroupAndReload(repo, group, context) }
                },
            )
            HomeSectionTitle("团队成员")
            group.members.forEach { member ->
                Column {
                    Text(
                        buildString {
                            append(member.name)
                            append(if (member.signedIn) " · 已签到" else " · 未签到")
                            if (member.outsideFence) append(" · 超出范围")
                            if (member.alertExempt) append(" · 免告警")
                        },
                        // Brings the member into view on the map, with his popup open.
                        modifier = Modifier.clickable {
                            // Each tap sets the token to one more than the last request's, or to 1
                            // when there was none. A second tap on the same member therefore still
                            // yields a request with a different token (1, then 2).
                            focus = MapFocusRequest((focus?.token ?: 0L) + 1, MapFocusTarget.MEMBER, member.id)
                        },
                    )
                    // The guide's own entry carries no member actions.
                    if (!member.isGuide) {
                        HomeButtons(
                            !busy.value,
                            "转交" to {
                                confirm = HomeConfirm("确定将团队转交给${member.name}？") {
                                    // homeCall is the deferred action, so the transfer only starts
                                    // after confirmation and its outcome is toasted.
                                    homeCall(context, "团队已转交", "团队转交失败") { repo.transferGroup(group.id, member.id) }
                                }
                            },
                            "移出" to {
                                confirm = HomeConfirm("确定将${member.name}移出团队？") {
                                    homeCall(context, "已移出团队", "移出失败") { repo.kickMember(group.id, member.id) }
                                }
                            },
                            (if (member.alertExempt) "取消免告警" else "免告警") to {
                                // Exemption changes skip confirmation and run at once, sending the
                                // opposite of the member's current flag.
                                runHomeAction(scope, busy) {
                                    homeCall(context, "设置成功", "设置失败") {
                                        repo.setMemberExempt(group.id, member.id, !member.alertExempt)
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
        // These buttons appear whether or not a group is selected, and they are also disabled
        // while busy.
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
    // On confirm the dialog clears the pending value first, then the action runs under the shared
    // busy flag. If another action is still running, runHomeAction drops it without notice.
    HomeConfirmDialog(confirm, onClose = { confirm = null }) { runHomeAction(scope, busy, it.action) }
}
