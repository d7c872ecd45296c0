package com.taldefen.travelguard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldefen.travelguard.data.AppRepository

/**
 * The app has no cancellation request of its own, so this page explains how to ask for it.
 */
@Composable
fun AccountCancelScreen(repository: AppRepository, onBack: () -> Unit) {
    val session = repository.session
    BackScaffold(title = "注销账号", onBack = onBack) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            session?.let { Text("当前账号：${it.mobile?.ifBlank { null } ?: it.account}", style = MaterialTheme.typography.titleMedium) }
            Text("如需注销账号，请联系您的导游或客服，核实身份后为您办理。")
            Text("注销后，账号、团队记录和位置数据将被删除且无法恢复；进行中的团队需先退出或结束。")
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回") }
        }
    }
}
