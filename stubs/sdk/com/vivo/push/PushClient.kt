// Stand-in for vivo push's client (the push service can't be had here): turnOnPush generates a
// regId once per install, keeps it, reports state 0 and sends the regId to the app's own
// OpenClientPushMessageReceiver as a broadcast within the package. States and codes: 0 success,
// 101 not initialized, 102 no regId yet.
package com.vivo.push

import android.content.Context
import android.content.Intent
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.vivo.push.util.VivoPushException
import java.util.UUID

class PushClient private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("vivo_push_standin", Context.MODE_PRIVATE)

    @Throws(VivoPushException::class)
    fun initialize(config: PushConfig) {
        if (!config.agreePrivacyStatement) throw VivoPushException("privacy statement not agreed")
        initialized = true
    }

    fun turnOnPush(listener: IPushActionListener) {
        if (!initialized) {
            listener.onStateChanged(101)
            return
        }
        val regId = prefs.getString("regId", null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                prefs.edit().putString("regId", it).apply()
            }
        listener.onStateChanged(0)
        context.sendBroadcast(
            Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                .setPackage(context.packageName)
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId)
        )
    }

    fun getRegId(listener: IPushQueryActionListener) {
        val regId = prefs.getString("regId", null)
        if (regId != null) listener.onSuccess(regId) else listener.onFail(102)
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun getInstance(context: Context): PushClient = PushClient(context.applicationContext)
    }
}
