/*
 * Provides two pages that read a group's QR content from a text field below a scan-frame overlay.
 * The first passes the trimmed content to the caller to join. The second also collects a real name
 * and mobile, registers and joins through the repository, and hands the resulting login on. Both
 * are built on ScanPage, which lays out the frame, the content field, an optional error line and
 * the page's own buttons. Field values and the error are held with rememberSaveable, so they
 * survive configuration changes.
 */
package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.LoginResult
import com.taldefen.travelguard.ui.common.QrScanOverlay
import com.taldefen.travelguard.ui.common.toast
import kotlinx.coroutines.launch

/**
 * Joins a group with the content of its QR code. No camera decoder is bundled, so the scan frame
 * sits above a field where the content can be entered.
 */
@Composable
fun ScanJoinScreen(onBack: () -> Unit, onJoin: (String) -> Unit) {
    var content by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    ScanPage(title = "扫码入团", onBack = onBack, content = content, onContentChange = { content = it }, error = error) {
        // Blank content sets the error and stops. Otherwise the content is trimmed of surrounding
        // whitespace before it goes to the caller.
        Button(
            onClick = { if (content.isBlank()) error = "请输入二维码内容" else onJoin(content.trim()) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("加入团队") }
    }
}

/**
 * Registers a tourist from the group QR with name and mobile, joins the group and hands the new
 * login on.
 */
@Composable
fun ScanRegisterJoinScreen(repo: AppRepository, onBack: () -> Unit, onLogin: (LoginResult) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var content by rememberSaveable { mutableStateOf("") }
    var realName by rememberSaveable { mutableStateOf("") }
    var mobile by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    ScanPage(title = "扫码注册入团", onBack = onBack, content = content, onContentChange = { content = it }, error = error) {
        OutlinedTextField(realName, { realName = it }, label = { Text("真实姓名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Every non-digit character is dropped as it is typed, so a pasted number with spaces or
        // dashes keeps only its digits. Length is not limited here.
        OutlinedTextField(
            mobile,
            { mobile = it.filter(Char::isDigit) },
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        // The button is disabled while the repository reports authLoading.
        Button(
            onClick = {
                error = when {
                    // Only the first missing field is reported, checked in the order content,
                    // name, mobile. When all are filled the error becomes null, which clears any
                    // earlier message before the request.
                    content.isBlank() -> "请输入二维码内容"
                    realName.isBlank() -> "请输入真实姓名"
                    mobile.isBlank() -> "请输入手机号"
                    else -> null
                }
                if (error == null) {
                    scope.launch {
                        // Only the content is trimmed; name and mobile are sent as entered. A null
                        // result counts as failure: the repository's authError is shown, or the
                        // fixed text when it has none.
                        val result = repo.scanRegisterJoin(content.trim(), realName, mobile)
                        if (result != null) onLogin(result) else context.toast(repo.authError ?: "扫码入团失败")
                    }
                }
            },
            enabled = !repo.authLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("注册并加入") }
    }
}

/**
 * Puts a dark 300 dp box with the scan overlay on top, then the content field, the error text when
 * there is one, and the caller's actions in column scope, all in one vertically scrolling column.
 */
@Composable
private fun ScanPage(
    title: String,
    onBack: () -> Unit,
    content: String,
    onContentChange: (String) -> Unit,
    error: String?,
    actions: @Composable ColumnScope.() -> Unit,
) {
    BackScaffold(title = title, onBack = onBack) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.fillMaxWidth().height(300.dp).background(Color.DarkGray)) {
                QrScanOverlay(tip = "将二维码放入框内，或在下方输入二维码内容")
            }
            OutlinedTextField(content, onContentChange, label = { Text("二维码内容") }, modifier = Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            actions()
        }
    }
}
