/*
 * Registers for Xiaomi push after the consent, device and config checks pass. Registration runs on
 * a new thread so the one-second polling never blocks the caller. Any regId already stored is
 * uploaded first. The thread then calls registerPush and polls getRegId until it gets a non-blank
 * value, uploading it and stopping. The registering flag allows only one such thread at a time and
 * is cleared in finally however the thread ends.
 */
package com.taldefen.travelguard

import android.content.Context
import android.util.Log

import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.xiaomi.mipush.sdk.MiPushClient

import java.util.concurrent.atomic.AtomicBoolean

object XiaomiPushProvider : PushProvider {

    private const val TAG = "XiaomiPushProvider"

    /**
     * Stays true while a registration thread runs. A second call in that window still saves its
     * own account, but starts no thread; the running thread keeps using the account it was given.
     */
    private val registering = AtomicBoolean(false)

    override val channel: PushChannel = PushChannel.XIAOMI

    override val displayName: String = "Xiaomi Push"

    override fun isSupported(context: Context): Boolean {
        return PushDeviceProfile.from(context).isXiaomiLike
    }

    override fun isConfigured(): Boolean {
        val appId = BuildConfig.XIAOMI_APP_ID
        val appKey = BuildConfig.XIAOMI_APP_KEY

        return appId.isNotBlank() && appKey.isNotBlank()
    }

    override fun registerToken(context: Context, account: String) {
        val appContext = context.applicationContext

        // 隐私合规拦截：用户未同意时不初始化第三方推送 SDK。
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.i(TAG, "用户未同意隐私政策，跳过 Xiaomi Push 注册")
            return
        }

        // 缓存当前登录账号，token 后补也靠这个。
        PushSessionStore.saveLoggedInAccount(appContext, account)

        if (!isSupported(appContext)) {
            Log.i(TAG, "当前设备不是小米/红米/POCO，跳过 Xiaomi Push")
            return
        }

        if (!isConfigured()) {
            Log.w(TAG, "Xiaomi Push 未配置，请检查 xiaomi.appId / xiaomi.appKey")
            return
        }

        if (!registering.compareAndSet(false, true)) {
            Log.i(TAG, "Xiaomi Push 注册流程正在执行，跳过重复触发")
            return
        }

        Thread {
            try {
                // Values are trimmed before use, so stray spaces in the config do not reach
                // registerPush.
                val pushAppId = BuildConfig.XIAOMI_APP_ID.trim()
                val pushAppKey = BuildConfig.XIAOMI_APP_KEY.trim()

                val cachedRegId = MiPushClient.getRegId(appContext).orEmpty()
                // An existing regId is uploaded right away, but registration still goes ahead. The
                // poll below may then upload the same regId again.
                if (cachedRegId.isNotBlank()) {
                    Log.i(
                        TAG,
                        "发现已存在 Xiaomi regId，先上传 tokenLength=${cachedRegId.length}"
                    )

                    PushTokenUploader.uploadTokenAsync(
                        context = appContext,
                        account = account,
                        channel = PushChannel.XIAOMI,
                        token = cachedRegId
                    )
                }

                Log.i(
                    TAG,
                    "开始注册 Xiaomi Push package=${appContext.packageName}, appId=${maskAppId(pushAppId)}, appKeyLength=${pushAppKey.length}"
                )

                MiPushClient.registerPush(
                    appContext,
                    pushAppId,
                    pushAppKey
                )

                // A failure to set the user account is logged and swallowed, so it never stops the
                // regId polling.
                try {
                    MiPushClient.setUserAccount(appContext, account, null)
                } catch (throwable: Throwable) {
                    Log.w(TAG, "设置 Xiaomi userAccount 失败，不影响注册", throwable)
                }

                // The thread polls up to 60 times with a 1000 ms sleep each, so it waits about 60
                // seconds at most before giving up with the warning below.
                repeat(60) { index ->
                    val regId = MiPushClient.getRegId(appContext).orEmpty()

                    if (regId.isNotBlank()) {
                        Log.i(
                            TAG,
                            "轮询获取到 Xiaomi regId: length=${regId.length}"
                        )

                        PushTokenUploader.uploadTokenAsync(
                            context = appContext,
                            account = account,
                            channel = PushChannel.XIAOMI,
                            token = regId
                        )

                        // This leaves the thread lambda early; the finally block still runs and
                        // clears the registering flag.
                        return@Thread
                    }

                    Log.i(
                        TAG,
                        "Xiaomi regId 暂为空，等待第 ${index + 1} 次"
                    )

                    Thread.sleep(1000)
                }

                Log.w(
                    TAG,
                    "Xiaomi regId 仍为空。重点检查：1. local.properties 的 xiaomi.appId/xiaomi.appKey 是否是当前包名的；2. 小米后台包名是否为 ${appContext.packageName}；3. 打包签名是否与后台一致；4. Push 服务是否审核/启用；5. Logcat 中是否有 XiaomiPushReceiver 注册失败回调"
                )
            } catch (exception: Exception) {
                // This also catches an InterruptedException from the sleep, which ends polling for
                // that run.
                Log.e(TAG, "注册 Xiaomi Push 失败", exception)
            } finally {
                registering.set(false)
            }
        }.start()
    }

    /**
     * Shows only the ends of the appId in logs: "1234567890" becomes "1234...7890", while any id
     * of 8 characters or fewer becomes "***".
     */
    private fun maskAppId(appId: String): String {
        if (appId.length <= 8) return "***"
        return appId.take(4) + "..." + appId.takeLast(4)
    }
}
