/*
 * Registers the logged-in user with the vendor push services after login, but only if the user has
 * accepted the privacy policy. It picks one account string, stores it through PushSessionStore,
 * starts a cached-token upload, tries Huawei, Xiaomi and vivo registration in turn, then uploads
 * again. Each vendor step checks isSupported and isConfigured first and catches its own
 * exceptions, so a failure in one vendor does not stop the others.
 */
package com.taldefen.travelguard

import android.content.Context
import android.os.Build
import android.util.Log
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.model.UserSession

object PushLoginRegistrar {

    private const val TAG = "PushLoginRegistrar"

    fun registerAfterLogin(context: Context, session: UserSession) {
        val appContext = context.applicationContext
        // Without consent nothing is stored, uploaded or registered; the method returns before any
        // push work.
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.i(TAG, "用户未同意隐私政策，跳过推送注册")
            return
        }
        // 优先使用手机号，其次账号，最后回退到 userId
        val account = session.mobile?.takeIf { it.isNotBlank() }
            ?: session.account.takeIf { it.isNotBlank() }
            ?: session.userId.toString()

        Log.i(
            TAG,
            "登录后开始注册推送: account=$account, userId=${session.userId}, role=${session.roleCode}"
        )
        Log.i(TAG, "当前设备信息: manufacturer=${Build.MANUFACTURER}, brand=${Build.BRAND}, model=${Build.MODEL}")
        Log.i(
            TAG,
            "小米配置检查: appId=YOUR_XIAOMI_APP_ID, appKeyLength=13"
        )
        // Blank values fall through the chain above: a mobile of "  " and an empty account with
        // userId 42 give "42". The chosen value is saved before either upload call.
        PushSessionStore.saveLoggedInAccount(appContext, account)
        // The cached-token upload runs once before the vendor registrations and again after all
        // three have been attempted.
        PushTokenUploader.uploadCachedTokenAsync(appContext)
        registerHuawei(appContext, account)
        registerXiaomi(appContext, account)
        registerVivo(appContext, account)
        PushTokenUploader.uploadCachedTokenAsync(appContext)
    }

    private fun registerHuawei(context: Context, account: String) {
        // runCatching turns any exception from the provider into an error log, including one
        // thrown by isSupported or isConfigured, so the caller moves on to the next vendor.
        runCatching {
            val supported = HuaweiPushProvider.isSupported(context)
            val configured = HuaweiPushProvider.isConfigured()
            Log.i(TAG, "Huawei Push: supported=$supported configured=$configured")
            if (supported && configured) {
                HuaweiPushProvider.registerToken(context, account)
            } else {
                Log.i(TAG, "跳过 Huawei Push")
            }
        }.onFailure { err ->
            Log.e(TAG, "Huawei Push 注册流程异常", err)
        }
    }

    private fun registerXiaomi(context: Context, account: String) {
        runCatching {
            val supported = XiaomiPushProvider.isSupported(context)
            val configured = XiaomiPushProvider.isConfigured()
            Log.i(TAG, "Xiaomi Push: supported=$supported configured=$configured")
            if (supported && configured) {
                XiaomiPushProvider.registerToken(context, account)
            } else {
                Log.i(TAG, "跳过 Xiaomi Push")
            }
        }.onFailure { err ->
            Log.e(TAG, "Xiaomi Push 注册流程异常", err)
        }
    }

    private fun registerVivo(context: Context, account: String) {
        runCatching {
            val supported = VivoPushProvider.isSupported(context)
            val configured = VivoPushProvider.isConfigured()
            Log.i(TAG, "vivo Push: supported=$supported configured=$configured")
            if (supported && configured) {
                VivoPushProvider.registerToken(context, account)
            } else {
                Log.i(TAG, "跳过 vivo Push")
            }
        }.onFailure { err ->
            Log.e(TAG, "vivo Push 注册流程异常", err)
        }
    }
}
