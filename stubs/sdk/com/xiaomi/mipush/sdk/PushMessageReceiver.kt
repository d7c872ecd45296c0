// Stand-in for Xiaomi MiPush's receiver base (the push service can't be had here): it turns the
// broadcasts MiPushClient sends (action RECEIVE_MESSAGE) into the callbacks the app overrides. A
// register command goes to onReceiveRegisterResult and then onCommandResult, a message to
// onReceivePassThroughMessage.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) = Unit

    open fun onCommandResult(context: Context, message: MiPushCommandMessage) = Unit

    /**
     * This stub never calls these two, unlike MiPush, which calls them when a notification arrives
     * or is tapped.
     */
    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) = Unit

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) = Unit

    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) = Unit

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val command = intent.getSerializableExtra(EXTRA_COMMAND) as? MiPushCommandMessage
        if (command != null) {
            if (command.command == MiPushClient.COMMAND_REGISTER) onReceiveRegisterResult(context, command)
            onCommandResult(context, command)
        }
        (intent.getSerializableExtra(EXTRA_MESSAGE) as? MiPushMessage)?.let { onReceivePassThroughMessage(context, it) }
    }

    companion object {
        const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
        const val EXTRA_COMMAND = "command_message"
        const val EXTRA_MESSAGE = "push_message"
    }
}
