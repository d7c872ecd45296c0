// Stand-in for Xiaomi MiPush's client (the push service can't be had here): registerPush generates
// a regId once per install, keeps it, and sends the register result to the app's own
// PushMessageReceiver as a broadcast within the package.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import java.util.UUID

object MiPushClient {
    const val COMMAND_REGISTER = "register"

    private const val PREFS = "mipush_standin"

    @JvmStatic
    fun registerPush(context: Context, appId: String?, appKey: String?) {
        val prefs = prefs(context)
        val result = if (appId.isNullOrBlank() || appKey.isNullOrBlank()) {
            MiPushCommandMessage(COMMAND_REGISTER, 1L, "appId or appKey is blank", emptyList())
        } else {
            val regId = prefs.getString("regId", null)
                ?: UUID.randomUUID().toString().replace("-", "").also {
                    prefs.edit().putString("regId", it).apply()
                }
            MiPushCommandMessage(COMMAND_REGISTER, 0L, null, listOf(regId))
        }
        deliver(context, result)
    }

    @JvmStatic
    fun getRegId(context: Context): String? = prefs(context).getString("regId", null)

    @JvmStatic
    fun setUserAccount(context: Context, account: String, category: String?) {
        prefs(context).edit().putString("account", account).apply()
    }

    private fun deliver(context: Context, message: MiPushCommandMessage) {
        context.sendBroadcast(
            Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.packageName)
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, message)
        )
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
