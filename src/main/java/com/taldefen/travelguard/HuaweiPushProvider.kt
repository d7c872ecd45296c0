/*
 * Registers for push on Huawei and Honor devices through the HMS instance-id API. Registration
 * needs prior privacy consent and records the account. It then fetches the token on a new
 * background thread, because getToken blocks, and hands it to PushTokenUploader tagged as HONOR or
 * HUAWEI according to the device brand.
 */
package com.taldefen.travelguard

import android.content.Context
import android.util.Log
import com.huawei.hms.aaid.HmsInstanceId
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore

object HuaweiPushProvider : PushProvider {
    private const val TAG = "HuaweiPushProvider"
    private const val HUAWEI_APP_ID = "YOUR_HUAWEI_APP_ID"

    override val channel: PushChannel = PushChannel.HUAWEI
    override val displayName: String = "Huawei/Honor Push"

    override fun isSupported(context: Context): Boolean {
        return PushDeviceProfile.from(context).isHuaweiOrHonorLike
    }

    /**
     * Both brands share this provider but upload under separate channels. For example,
     * manufacturer "honor" gives HONOR, while "huawei" gives HUAWEI.
     */
    fun resolveUploadChannel(context: Context): PushChannel {
        return if (PushDeviceProfile.from(context).isHonorLike) {
            PushChannel.HONOR
        } else {
            PushChannel.HUAWEI
        }
    }

    override fun isConfigured(): Boolean {
        return HUAWEI_APP_ID.isNotBlank()
    }

    override fun registerToken(context: Context, account: String) {
        val appContext = context.applicationContext
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.i(TAG, "用户未同意隐私政策，跳过 Huawei/Honor Push 注册")
            return
        }

        // The account is stored before the token fetch, so it is kept even if the fetch later
        // fails or returns blank.
        PushSessionStore.saveLoggedInAccount(appContext, account)

        Thread {
            try {
                val targetChannel = resolveUploadChannel(appContext)
                val instanceId = HmsInstanceId.getInstance(appContext)
                // A blank or null token is not uploaded. The log below expects the token to arrive
                // later through a new-token callback.
                val token = instanceId.getToken(HUAWEI_APP_ID, "HCM")
                if (!token.isNullOrBlank()) {
                    Log.i(TAG, "获取到 ${targetChannel.name} token")
                    PushTokenUploader.uploadTokenAsync(appContext, account, targetChannel, token)
                } else {
                    Log.w(TAG, "${targetChannel.name} token 为空，等待 onNewToken 回调")
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取 Huawei/Honor token 失败", e)
            }
        }.start()
    }
}
