/*
 * Shows the signed-in user's profile card, a password-change form, and links to history, update
 * check, legal pages, account cancellation and logout. The profile is loaded once per session user
 * id. The card prefers the loaded profile's fields and falls back to the session's while no
 * profile is present. The password fields live in local state and are cleared only after a
 * successful change. A saving flag disables the submit button during the call.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.toast
import kotlinx.coroutines.launch

/**
 * The signed-in user's profile with password change, update check, legal links and logout.
 */
@Composable
fun ProfileScreen(
    repository: AppRepository,
    onBack: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenAccountCancel: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = repository.session
    // Keyed on the user id, so a different login reloads the profile. A failure only toasts, and
    // the card keeps showing session values.
    LaunchedEffect(session?.userId) {
        runCatching { repository.loadProfile() }.onFailure { context.toast(it.message ?: "查询个人信息失败") }
    }
    // Null until a load has stored a profile; read again on each recomposition.
    val profile = repository.profileInfo
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    BackScaffold(title = "我的", onBack = onBack) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // A blank real name is turned into null so the session's display name takes
                    // over. With neither, the title is empty.
                    Text(profile?.realName?.ifBlank { null } ?: session?.displayName.orEmpty(), style = MaterialTheme.typography.titleLarge)
                    (profile?.nickname ?: session?.nickname)?.let { Text("昵称：$it") }
                    // A null profile mobile falls back to the session's; with neither, only the
                    // label is shown.
                    Text("手机号：${profile?.mobile ?: session?.mobile.orEmpty()}")
                    session?.roleName?.let { Text("角色：$it") }
                }
            }
            Text("修改密码", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(oldPassword, { oldPassword = it }, label = { Text("原密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(newPassword, { newPassword = it }, label = { Text("新密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            Button(
                onClick = {
                    if (oldPassword.isBlank() || newPassword.isBlank()) {
                        context.toast("请输入原密码和新密码")
                        return@Button
                    }
                    scope.launch {
                        saving = true
                        runCatching { repository.changePassword(oldPassword, newPassword) }
                            .onSuccess {
                                // Clearing only on success leaves the typed values in place after
                                // a failure, ready for another try.
                                oldPassword = ""
                                newPassword = ""
                                context.toast("密码已修改")
                            }
                            .onFailure { context.toast(it.message ?: "修改密码失败") }
                        // runCatching keeps a failure from skipping this line, so the button is
                        // re-enabled after either outcome.
                        saving = false
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("确认修改") }
            HorizontalDivider()
            TextButton(onClick = onOpenHistory) { Text("历史团队") }
            TextButton(onClick = onCheckUpdate) { Text("检查更新") }
            TextButton(onClick = onOpenPrivacyPolicy) { Text("隐私政策") }
            TextButton(onClick = onOpenUserAgreement) { Text("用户协议") }
            TextButton(onClick = onOpenAccountCancel) { Text("注销账号") }
            // Logout is handed to the caller as is; this screen does not touch the session itself.
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
        }
    }
}
