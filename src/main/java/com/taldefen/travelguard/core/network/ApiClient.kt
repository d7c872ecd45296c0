/*
 * Sends JSON requests with OkHttp to a base URL from the build configuration and returns each
 * response body parsed as a JSONObject. The public get, post and put helpers all go through one
 * private request method. That method runs on the IO dispatcher, builds the URL, adds a bearer
 * token when one is stored, and throws on a non-2xx status. The top-level extensions then check
 * the response envelope and read nested values without casting.
 */
package com.taldefen.travelguard.core.network

import android.content.Context
import com.taldefen.travelguard.BuildConfig
import com.taldefen.travelguard.core.storage.AuthStorage
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {
    private val baseUrl = BuildConfig.API_BASE_URL.trim().trimEnd('/')
    private val authStorage = AuthStorage(context.applicationContext)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun get(path: String, query: Map<String, Any?> = emptyMap()): JSONObject = request(
        method = "GET",
        path = path,
        query = query,
    )

    suspend fun post(
        path: String,
        body: JSONObject? = null,
        query: Map<String, Any?> = emptyMap(),
    ): JSONObject = request(
        method = "POST",
        path = path,
        body = body,
        query = query,
    )

    suspend fun put(
        path: String,
        body: JSONObject? = null,
        query: Map<String, Any?> = emptyMap(),
    ): JSONObject = request(
        method = "PUT",
        path = path,
        body = body,
        query = query,
    )

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        query: Map<String, Any?> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = baseUrl.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("无效 API_BASE_URL: $baseUrl")
        val builder = url.newBuilder()
        // A path such as "/trips//42/" splits into "trips", "", "42" and "". The blank filter
        // leaves "trips" and "42", and each is added as its own encoded segment.
        path.trimStart('/').split('/').filter { it.isNotBlank() }.forEach(builder::addPathSegment)
        // Null values are dropped rather than sent as "null", and the rest are sent through
        // toString, so 3 becomes "3".
        query.forEach { (key, value) ->
            if (value != null) builder.addQueryParameter(key, value.toString())
        }

        val requestBuilder = Request.Builder()
            .url(builder.build())
            .addHeader("Content-Type", "application/json")

        // The header is added only when a token is stored, so requests made without one carry no
        // Authorization header.
        authStorage.getToken()?.let { token ->
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        // A POST or PUT without a body still sends "{}" rather than an empty body.
        val json = body?.toString() ?: "{}"
        when (method) {
            "GET" -> requestBuilder.get()
            "POST" -> requestBuilder.post(json.toRequestBody(jsonMediaType))
            "PUT" -> requestBuilder.put(json.toRequestBody(jsonMediaType))
            else -> Unit
        }

        // execute blocks the thread, which is why the whole function runs on Dispatchers.IO, and
        // use closes the response.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}: $raw")
            }
            // A successful response with an empty body or a non-object body makes JSONObject throw
            // a JSONException.
            JSONObject(raw)
        }
    }
}

fun JSONObject.requireSuccess(defaultMessage: String): JSONObject {
    // The message is taken from "message", then "msg", then the default, and a blank result also
    // falls back to the default.
    val message = optString("message", optString("msg", defaultMessage)).ifBlank { defaultMessage }
    return when {
        // When "code" is present, only 0 or 200 pass and any "success" flag is ignored.
        // {"code":500} throws, and so does a non-numeric code, because optInt reads it as -1.
        has("code") -> {
            val code = optInt("code", -1)
            if (code != 0 && code != 200) throw IllegalStateException(message)
            this
        }
        // Without "code", {"success":false} throws, and an object with neither key is returned
        // unchanged.
        has("success") && !optBoolean("success", false) -> throw IllegalStateException(message)
        else -> this
    }
}

fun JSONObject.optObject(name: String): JSONObject? = opt(name) as? JSONObject

fun JSONObject.optArraySafe(name: String): JSONArray? = opt(name) as? JSONArray
