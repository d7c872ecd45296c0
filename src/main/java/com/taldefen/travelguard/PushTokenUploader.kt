/*
 * Keeps the latest push token and its channel in private shared preferences and registers or
 * unregisters it with the push backend through JSON POSTs. uploadTokenAsync caches the token first
 * and uploads only when it can find some account identity. uploadCachedTokenAsync replays the
 * cached pair later, for example after login. Both upload paths require privacy consent and end in
 * uploadInternalAsync, which posts to register-token on a new thread.
 * unregisterCachedTokenBlocking reads the same cache and posts to unregister-token on the calling
 * thread, blocking it until the response arrives.
 */
package com.taldefen.travelguard

import android.content.Context
import android.os.Build
import android.util.Log
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.core.privacy.PrivacyDeviceId
import com.taldefen.travelguard.core.storage.AuthStorage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object PushTokenUploader {

    private const val TAG = "PushTokenUploader"

    // token 缓存，避免拿到 token 时还没登录导致永远不上传。
    private const val PREF_NAME = "push_token_cache"
    /**
     * Only one channel/token pair is stored, so each cacheToken call overwrites the previous pair,
     * whichever channel it came from.
     */
    private const val KEY_CHANNEL = "channel"
    private const val KEY_TOKEN = "token"

    /**
     * A single client serves both register and unregister calls, so its connection pool and
     * dispatcher are shared.
     */
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun cacheToken(context: Context, channel: PushChannel, token: String) {
        // Blank tokens are dropped so that a valid cached token is never replaced by an empty one.
        if (token.isBlank()) return

        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CHANNEL, channel.name)
            .putString(KEY_TOKEN, token)
            .putLong("cachedAt", System.currentTimeMillis())
            .apply()

        Log.i(TAG, "${channel.name} token 已缓存，tokenLength=${token.length}")
    }

    /**
     * 缓存 token，并在能确定账号时绑定当前账号上传。
     */
    fun uploadTokenAsync(
        context: Context,
        account: String,
        channel: PushChannel,
        token: String
    ) {
        val appContext = context.applicationContext
        // Consent is checked before caching, so without consent the token is not even stored.
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.i(TAG, "用户未同意隐私政策，跳过 push token 缓存和上传")
            return
        }
        cacheToken(appContext, channel, token)

        val storage = AuthStorage(appContext)
        val userId = storage.getUserId()
        val mobileInStorage = storage.getMobile()
        // A stored mobile wins, and the account argument fills in only when storage has none:
        // stored null with account "alice" gives mobile "alice".
        val mobile = if (mobileInStorage.isNullOrBlank()) account else mobileInStorage
        val lastLoginName = storage.getLastLoginName().ifNullOrBlankUse(account)

        // 没有任何账号信息时只缓存，不上传。
        if (userId == null && mobile.isNullOrBlank() && lastLoginName.isNullOrBlank()) {
            Log.i(TAG, "当前未登录且无 mobile/account，先只缓存 token，登录后再上传")
            return
        }

        uploadInternalAsync(
            context = appContext,
            userId = userId,
            account = lastLoginName,
            mobile = mobile,
            channel = channel,
            token = token
        )
    }

    /**
     * 在已经登录的情况下，从本地缓存补传一次 token。
     */
    fun uploadCachedTokenAsync(context: Context) {
        val appContext = context.applicationContext
        if (!PrivacyConsentStore.isAccepted(appContext)) {
            Log.i(TAG, "用户未同意隐私政策，跳过缓存 push token 上传")
            return
        }

        val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Missing keys become "", so the single blank check below covers both absent and blank
        // values.
        val channelName = prefs.getString(KEY_CHANNEL, null).orEmpty()
        val token = prefs.getString(KEY_TOKEN, null).orEmpty()
        if (channelName.isBlank() || token.isBlank()) {
            Log.i(TAG, "没有缓存 push token，跳过上传")
            return
        }

        // 缓存的渠道名无法解析时跳过上传。
        val channel = runCatching { PushChannel.valueOf(channelName) }.getOrNull()
        if (channel == null) {
            Log.w(TAG, "未知 push channel=$channelName")
            return
        }

        val storage = AuthStorage(appContext)
        val userId = storage.getUserId()
        val mobile = storage.getMobile().orEmpty()
        val lastLoginName = storage.getLastLoginName().orEmpty()
        // The account prefers the last login name and falls back to mobile, while the mobile
        // argument below falls back to account. With mobile "" and login name "alice", both fields
        // are sent as "alice".
        val account = lastLoginName.ifBlank { mobile }

        if (userId == null && mobile.isBlank() && account.isBlank()) {
            Log.i(TAG, "未登录，暂不上传缓存 push token")
            return
        }

        uploadInternalAsync(
            context = appContext,
            userId = userId,
            account = account,
            mobile = mobile.ifBlank { account },
            channel = channel,
            token = token
        )
    }

    fun unregisterCachedTokenBlocking(context: Context) {
        val appContext = context.applicationContext
        val baseUrl = BuildConfig.PUSH_BASE_URL
            .trim()
            .trimEnd('/')
        if (baseUrl.isBlank()) {
            Log.w(TAG, "未配置 PUSH_BASE_URL/API_BASE_URL，跳过注销 token")
            return
        }

        val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Here the channel is sent as the raw stored string, which may be "" when nothing was
        // cached.
        val channel = prefs.getString(KEY_CHANNEL, "").orEmpty()
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        val storage = AuthStorage(appContext)
        val userId = storage.getUserId()
        val mobile = storage.getMobile().orEmpty()
        val lastLoginName = storage.getLastLoginName().orEmpty()
        val deviceId = PrivacyDeviceId.getDeviceIdAfterConsent(appContext)

        // The request goes out if any one identifier exists. With no cached token, the body simply
        // carries no token fields.
        if (userId == null && token.isBlank() && mobile.isBlank() && lastLoginName.isBlank()) {
            Log.i(TAG, "没有可注销的 push token 信息")
            return
        }

        try {
            val body = JSONObject()
                .put("account", lastLoginName)
                .put("mobile", mobile)
                .put("platform", "android")
                .put("channel", channel)
                .put("pushChannel", channel)
                .put("deviceId", deviceId)

            if (userId != null) {
                body.put("userId", userId)
            }
            if (token.isNotBlank()) {
                body.put("token", token)
                body.put("pushToken", token)
            }

            val request = Request.Builder()
                .url("$baseUrl/api/push/unregister-token")
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()

            // execute() runs on the calling thread and use closes the response. A non-2xx status
            // is logged with its body, and network or JSON errors fall into the catch, so the
            // caller gets no failure signal.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    Log.i(
                        TAG,
                        "Push token 注销成功 userId=$userId channel=$channel tokenLength=${token.length}"
                    )
                } else {
                    Log.e(TAG, "Push token 注销失败: http=${response.code}, body=$responseBody")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
    }

    private fun uploadInternalAsync(
        context: Context,
        userId: Long?,
        account: String?,
        mobile: String?,
        channel: PushChannel,
        token: String
    ) {
        val baseUrl = BuildConfig.PUSH_BASE_URL
            .trim()
            .trimEnd('/')

        // A blank base URL stops the upload before any thread is started.
        if (baseUrl.isBlank()) {
            Log.w(TAG, "未配置 PUSH_BASE_URL/API_BASE_URL，跳过上传 token")
            return
        }

        val appContext = context.applicationContext
        // The device profile and device id are read on the caller's thread, and only the resulting
        // values are captured by the worker.
        val deviceProfile = PushDeviceProfile.from(appContext)
        val deviceId = PrivacyDeviceId.getDeviceIdAfterConsent(appContext)

        // Each upload gets its own new thread with no retry. Failures are only logged, but the
        // cached token remains, so uploadCachedTokenAsync can send it again.
        Thread {
            try {
                val body = JSONObject()
                    .put("account", account)
                    .put("mobile", mobile)
                    .put("token", token)
                    // 字段冗余：同一 token 以 token 和 pushToken 两个字段发送。
                    .put("pushToken", token)
                    .put("platform", "android")
                    .put("channel", channel.name)
                    .put("pushChannel", channel.name)
                    .put("deviceId", deviceId)
                    .put("deviceModel", deviceProfile.model)
                    .put("manufacturer", deviceProfile.manufacturer)
                    .put("brand", deviceProfile.brand)
                    .put("model", deviceProfile.model)
                    .put("osType", "android")
                    .put("osVersion", Build.VERSION.RELEASE ?: "")
                    .put("appVersion", "1.0.3")

                // userId is omitted entirely, rather than sent as null, when no user is stored.
                if (userId != null) {
                    body.put("userId", userId)
                }

                val request = Request.Builder()
                    .url("$baseUrl/api/push/register-token")
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        Log.i(TAG, "${channel.name}$userId mobile=$mobile tokenLength=${token.length}")
                    } else {
                        Log.e(TAG, "${channel.name}${response.code}, body=$responseBody")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, channel.name, e)
            }
        }.start()
    }

    /**
     * Returns the fallback when the receiver is null or blank, otherwise the receiver itself.
     */
    private fun String?.ifNullOrBlankUse(fallback: String): String? {
        return if (this.isNullOrBlank()) fallback else this
    }
}
