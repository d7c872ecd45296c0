/*
 * Sets up vivo push for a logged-in account, but only once privacy consent has been accepted. It
 * saves the account first, then checks the device and the build config. It then initializes the
 * vivo PushClient and turns push on. When turnOnPush reports state 0, it asks for the regId and
 * passes a non-blank one to PushTokenUploader. A blank regId is left for
 * VivoPushReceiver.onReceiveRegId, which relies on the account saved here. Every failure is logged
 * and none is rethrown to the caller.
 */
package com.taldefen.travelguard

import android.content.Context
import android.util.Log

import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.util.VivoPushException

object VivoPushProvider : PushProvider {

    private const val TAG = "VivoPushProvider"

    override val channel: PushChannel = PushChannel.VIVO

    override val displayName: String = "vivo Push"

    /**
     * Support is decided only by the device profile's isVivoLike flag; nothing vivo-specific is
     * probed here.
     */
    override fun isSupported(context: Context): Boolean {
        return PushDeviceProfile.from(context).isVivoLike
    }

    /**
     * Both build-config values must be non-blank; a blank appId alone is enough to skip
     * registration.
     */
    override fun isConfigured(): Boolean {
        val appId = BuildConfig.VIVO_APP_ID
        val appKey = BuildConfig.VIVO_APP_KEY

        return appId.isNotBlank() && appKey.isNotBlank()
    }

    override fun registerToken(context: Context, account: String) {
        val appContext = context.applicationContext

        // 隐私未同意前，绝对不初始化 vivo Push。
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.i(TAG, "用户未同意隐私政策，跳过 vivo Push 注册")
            return
        }

        // 登录后立刻保存账号，token 后补也靠这个。
        PushSessionStore.saveLoggedInAccount(
            context = appContext,
            account = account
        )

        // The account is already saved by this point, so a later regId callback can still find it
        // even when this device check stops registration.
        if (!isSupported(appContext)) {
            Log.i(TAG, "当前设备不是 vivo/iQOO，跳过 vivo Push")
            return
        }

        if (!isConfigured()) {
            Log.w(TAG, "vivo Push 未配置，请检查 vivo.appId / vivo.appKey")
            return
        }

        runCatching {
            Log.i(TAG, "开始初始化 vivo Push")

            // agreePrivacyStatement(true) is only reached after the consent check above has
            // passed.
            val pushConfig = PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build()

            try {
                PushClient.getInstance(appContext).initialize(pushConfig)
            } catch (e: VivoPushException) {
                Log.e(
                    TAG,
                    "vivo Push initialize 失败，请检查 app_id/api_key/Manifest 配置",
                    e
                )
                // Because runCatching is inline, this return exits registerToken itself, so the
                // onFailure log below does not run for an initialize failure.
                return
            }

            PushClient.getInstance(appContext).turnOnPush(
                object : IPushActionListener {
                    override fun onStateChanged(state: Int) {
                        // Only state 0 is treated as success; any other value is logged and no
                        // regId is requested.
                        if (state == 0) {
                            Log.i(TAG, "vivo Push 开启成功，开始获取 regId")

                            PushClient.getInstance(appContext).getRegId(
                                object : IPushQueryActionListener {
                                    override fun onSuccess(regId: String?) {
                                        // orEmpty turns a null regId into an empty string, so the
                                        // blank check below covers both null and empty.
                                        val safeRegId = regId.orEmpty()

                                        Log.i(
                                            TAG,
                                            "vivo regId 获取成功，regIdLength=${safeRegId.length}"
                                        )

                                        if (safeRegId.isNotBlank()) {
                                            PushTokenUploader.uploadTokenAsync(
                                                context = appContext,
                                                account = account,
                                                channel = PushChannel.VIVO,
                                                token = safeRegId
                                            )
                                        } else {
                                            Log.w(
                                                TAG,
                                                "vivo regId 为空，等待 VivoPushReceiver.onReceiveRegId 回调"
                                            )
                                        }
                                    }

                                    // The failure is only logged here; nothing is retried, so a
                                    // regId can then arrive only through the receiver callback.
                                    override fun onFail(errorCode: Int?) {
                                        Log.e(
                                            TAG,
                                            "vivo regId 获取失败，errorCode=$errorCode"
                                        )
                                    }
                                }
                            )
                        } else {
                            Log.e(
                                TAG,
                                "vivo Push 开启失败，state=$state"
                            )
                        }
                    }
                }
            )
        }.onFailure {
            // This catches any other exception thrown synchronously while building the config,
            // turning push on or requesting the regId.
            Log.e(TAG, "初始化 vivo Push 异常", it)
        }
    }
}
