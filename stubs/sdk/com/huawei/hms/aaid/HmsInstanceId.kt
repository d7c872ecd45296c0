// Stand-in for Huawei HMS push's instance id (the push service can't be had here): getToken hands
// out a token generated once per install and kept in the app's preferences.
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {

    /**
     * Local here; HMS fetches the token from its push service.
     */
    fun getToken(appId: String?, scope: String?): String {
        require(!appId.isNullOrBlank()) { "appId is blank" }
        val prefs = context.getSharedPreferences("hms_push_standin", Context.MODE_PRIVATE)
        return prefs.getString("token", null) ?: ("hms-" + UUID.randomUUID().toString().replace("-", ""))
            .also { prefs.edit().putString("token", it).apply() }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId(context.applicationContext)
    }
}
