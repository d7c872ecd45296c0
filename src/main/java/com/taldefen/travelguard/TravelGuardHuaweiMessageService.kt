/*
 * Handles HMS Core push callbacks. A new token is handed to PushTokenUploader only when
 * PushSessionStore reports a logged-in account. Each data message's title and body are shown as a
 * high-priority notification and passed to AlertForegroundService.
 */
package com.taldefen.travelguard

import android.os.Bundle
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import org.json.JSONObject

/**
 * 华为 HMS Core 消息服务。
 */
class TravelGuardHuaweiMessageService : HmsMessageService() {

    override fun onNewToken(token: String, bundle: Bundle?) {
        super.onNewToken(token, bundle)
        // The same resolved channel is used for logging and for the upload.
        val channel = HuaweiPushProvider.resolveUploadChannel(applicationContext)
        Log.i("", "${channel.name} token: tokenLength=${token.length}")

        val account = PushSessionStore.getLoggedInAccount(applicationContext)
        // Caching happens inside uploadTokenAsync, so on this branch the token is not cached
        // either, and a later uploadCachedTokenAsync will not find it.
        if (!account.isNullOrBlank()) {
            PushTokenUploader.uploadTokenAsync(
                context = applicationContext,
                account = account,
                channel = channel,
                token = token
            )
        } else {
            Log.w("", "当前没有登录账号，暂不上传 ${channel.name} token")
        }
    }

    /**
     * 解析 data message 中的 title/body，弹出高优先级通知并启动前台提醒服务。
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        if (message == null) return

        try {
            val dataMap = message.data
            Log.i("", "收到华为/Honor data message: $dataMap")

            // optString turns missing title or body keys into "", so the notification and service
            // may receive empty text. Any exception here, including one from showing the
            // notification or starting the service, is caught and logged, and the message is
            // dropped.
            val payloadJson = JSONObject(dataMap)
            val title = payloadJson.optString("title", "")
            val body = payloadJson.optString("body", "")

            PushNotificationHelper.showHighPriorityNotification(
                context = applicationContext,
                title = title,
                body = body
            )
            AlertForegroundService.start(applicationContext, title, body)
        } catch (e: Exception) {
            Log.e("", "", e)
        }
    }
}
