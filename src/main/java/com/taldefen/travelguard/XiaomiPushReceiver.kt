/*
 * Handles Xiaomi push callbacks for this app. Register-result and command-result callbacks both go
 * to one handler, which acts only on a successful "register" command. That handler resolves a
 * registration ID and either uploads it for the logged-in account or caches it until login.
 * Notification arrival and click are only logged. Pass-through messages get a title and body from
 * extras, with fallbacks, then show a high-priority notification and start a foreground alert
 * service.
 */
package com.taldefen.travelguard

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * 小米推送接收器。
 *
 * 承接 [MiPushClient] 注册回调、透传消息与通知消息，并把关键信息输出到日志；
 * 注册成功时上传 token，未登录时先缓存 token。
 */
class XiaomiPushReceiver : PushMessageReceiver() {

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        Log.i(TAG, "onReceiveRegisterResult command=${message.command}, code=${message.resultCode}, reason=${message.reason}, args=${message.commandArguments}")
        handleRegisterResult(context, message, "onReceiveRegisterResult")
    }

    /**
     * A register result delivered through either callback reaches the same handler, so both paths
     * are covered.
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        Log.i(TAG, "onCommandResult command=${message.command}, code=${message.resultCode}, reason=${message.reason}, args=${message.commandArguments}")
        handleRegisterResult(context, message, "onCommandResult")
    }

    private fun handleRegisterResult(context: Context, message: MiPushCommandMessage, source: String) {
        if (message.command != "register") {
            return
        }
        // Any non-zero result code counts as failure, and nothing is cached or uploaded.
        if (message.resultCode != 0L) {
            Log.e(TAG, "小米推送注册失败 source=$source code=${message.resultCode}, reason=${message.reason}")
            return
        }
        // Uses the first non-blank command argument, else the SDK's stored regId, else an empty
        // string that the next check rejects. For example, args ["", "abc"] give "abc".
        val regId = message.commandArguments?.firstOrNull { it.isNotBlank() }
            ?: MiPushClient.getRegId(context.applicationContext)
            ?: ""
        if (regId.isBlank()) {
            Log.w(TAG, "小米推送注册成功但 regId 为空 source=$source args=${message.commandArguments}，等待 XiaomiPushProvider 轮询兜底")
            return
        }
        // Only the length is logged, never the ID itself.
        Log.i(TAG, "小米推送注册成功 source=$source regIdLength=${regId.length}")
        uploadOrCache(context, regId)
    }

    private fun uploadOrCache(context: Context, regId: String) {
        val loggedInAccount = PushSessionStore.getLoggedInAccount(context)
        // A null or blank account is treated as logged out, so the token is cached under the
        // XIAOMI channel instead of being uploaded.
        if (loggedInAccount.isNullOrBlank()) {
            Log.w(TAG, "当前没有登录账号，先缓存 Xiaomi regId，登录后再上传")
            PushTokenUploader.cacheToken(context.applicationContext, PushChannel.XIAOMI, regId)
        } else {
            PushTokenUploader.uploadTokenAsync(
                context = context.applicationContext,
                account = loggedInAccount,
                channel = PushChannel.XIAOMI,
                token = regId
            )
        }
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        Log.i(TAG, "小米通知到达 title=${message.title}, desc=${message.description}, content=${message.content}, extra=${message.extra}")
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        Log.i(TAG, "小米通知点击 title=${message.title}, desc=${message.description}, content=${message.content}, extra=${message.extra}")
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        // 透传消息：发高优可见通知，并拉起前台服务持续报警。
        Log.i(TAG, "收到小米透传消息 content=${message.content}, extra=${message.extra}")
        // Extras take precedence over message fields. An extra with no "title" key but
        // message.title "X" gives "X", and if both are null the fixed default is used.
        val title = message.extra?.get("title") ?: message.title ?: "紧急告警"
        val body = message.extra?.get("body")
            ?: message.description
            ?: message.content
            ?: "检测到游客异常，请立即处理"
        PushNotificationHelper.showHighPriorityNotification(context.applicationContext, title, body)
        AlertForegroundService.start(context.applicationContext, title = title, body = body)
    }

    companion object {
        private const val TAG = "XiaomiPushReceiver"
    }
}
