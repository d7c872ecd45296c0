/*
 * Handles the vivo SDK's callbacks for a new regId and for notification clicks. For a regId, it
 * looks up the account saved in PushSessionStore. If an account is found, the regId is uploaded
 * for it. If not, the regId is cached through PushTokenUploader so it can be sent after login.
 */
package com.taldefen.travelguard

import android.content.Context
import android.util.Log

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context, regId: String) {
        // Calling super first keeps the base receiver's own handling of the regId.
        super.onReceiveRegId(context, regId)

        Log.i(
            TAG,
            "收到 vivo regId，regIdLength=${regId.length}"
        )

        // orEmpty makes a missing account and an empty one take the same cached-token path below.
        val account = PushSessionStore.getLoggedInAccount(context.applicationContext).orEmpty()

        if (account.isBlank()) {
            PushTokenUploader.cacheToken(
                context = context.applicationContext,
                channel = PushChannel.VIVO,
                token = regId
            )

            Log.i(
                TAG,
                "当前未登录，先缓存 vivo regId，登录后补传"
            )
            return
        }

        PushTokenUploader.uploadTokenAsync(
            context = context.applicationContext,
            account = account,
            channel = PushChannel.VIVO,
            token = regId
        )
    }

    /**
     * Clicks are only logged with their params after the base handling; no screen is opened here.
     */
    override fun onNotificationMessageClicked(
        context: Context,
        message: UPSNotificationMessage
    ) {
        super.onNotificationMessageClicked(context, message)

        Log.i(
            TAG,
            "vivo 通知被点击: params=${message.params}"
        )
    }

    companion object {
        private const val TAG = "VivoPushReceiver"
    }
}
