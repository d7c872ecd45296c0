// Stand-in for vivo push's receiver base (the push service can't be had here): it turns the regId
// broadcast PushClient sends (action RECEIVE) into the callback the app overrides.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {

    open fun onReceiveRegId(context: Context, regId: String) = Unit

    open fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) = Unit

    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(EXTRA_REG_ID)?.let { onReceiveRegId(context, it) }
    }

    companion object {
        const val ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE"
        const val EXTRA_REG_ID = "regId"
    }
}
