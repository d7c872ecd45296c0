package com.taldefen.travelguard.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.pm.PackageInfoCompat
import com.taldefen.travelguard.core.network.ApiClient
import com.taldefen.travelguard.core.network.optObject
import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.core.update.AppUpdateInfo
import com.taldefen.travelguard.data.AppRepository
import kotlinx.coroutines.CancellationException

/**
 * Asks the backend for the latest app version once privacy is accepted, again for each login and
 * each manual check (sessionNonce), and shows the update dialog. A forced update cannot be
 * dismissed.
 */
@Composable
fun AppUpdateGate(
    @Suppress("UNUSED_PARAMETER") repository: AppRepository,
    loginUserId: Long?,
    sessionNonce: Int,
    privacyAccepted: Boolean,
) {
    val context = LocalContext.current
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Only a changed nonce means the user asked; the automatic checks stay silent when up to date.
    var checkedNonce by remember { mutableIntStateOf(sessionNonce) }
    LaunchedEffect(loginUserId, sessionNonce, privacyAccepted) {
        if (!privacyAccepted) return@LaunchedEffect
        val manual = sessionNonce != checkedNonce
        checkedNonce = sessionNonce
        try {
            val info = fetchLatestVersion(context, loginUserId)
            if (info.hasUpdate) update = info else if (manual) context.toast("当前已是最新版本")
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (manual) context.toast(cause.message ?: "检查更新失败")
        }
    }

    val info = update ?: return
    val skippable = info.canSkip && !info.forceUpdate
    AlertDialog(
        onDismissRequest = { if (skippable) update = null },
        properties = DialogProperties(dismissOnBackPress = skippable, dismissOnClickOutside = skippable),
        title = { Text(info.releaseTitle) },
        text = {
            Column {
                Text("最新版本：${info.latestVersionName}" + info.currentVersionName.ifBlank { null }?.let { "（当前 $it）" }.orEmpty())
                if (info.ui?.showReleaseNotes != false && info.releaseNotes.isNotBlank()) Text(info.releaseNotes)
                if (!skippable) Text("此版本为必要更新，更新后才能继续使用。")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                openUpdate(context, info)
                if (skippable) update = null
            }) { Text(info.buttonText) }
        },
        dismissButton = if (skippable) {
            { TextButton(onClick = { update = null }) { Text(info.cancelText) } }
        } else {
            null
        },
    )
}

private suspend fun fetchLatestVersion(context: Context, userId: Long?): AppUpdateInfo {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val json = ApiClient(context).get(
        "/api/app/version/latest",
        mapOf(
            "platform" to "android",
            "packageName" to context.packageName,
            "versionCode" to PackageInfoCompat.getLongVersionCode(packageInfo),
            "versionName" to packageInfo.versionName,
            "userId" to userId,
        ),
    ).requireSuccess("检查更新失败")
    return AppUpdateInfo.fromJson(json.optObject("data") ?: json)
}

/** Opens the store page for store releases, else the package download address. */
private fun openUpdate(context: Context, info: AppUpdateInfo) {
    val store = info.store
    val target = if (info.isStoreLink && store != null) {
        store.storeUrl.ifBlank { store.marketPackage.ifBlank { null }?.let { "market://details?id=$it" }.orEmpty() }
    } else {
        info.pkg?.downloadUrl.orEmpty()
    }
    if (target.isBlank()) {
        context.toast("暂无下载地址")
        return
    }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { context.toast("无法打开下载页面") }
}
