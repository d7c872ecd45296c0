/*
 * Logs a seed user in against BuildConfig.API_BASE_URL and makes one JSON call with the returned
 * token, giving tests that user's view of the backend.
 */
package com.taldefen.travelguard

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Calls the backend stand-in as a seed user, with his own token, as his phone would; returns the reply. */
fun callBackendAs(loginName: String, path: String, body: JSONObject, method: String = "POST"): JSONObject {
    val client = OkHttpClient()
    // Adds a Bearer header only when token is non-null and parses every reply body as JSON; the
    // login reply's data.token feeds the second call.
    fun call(target: String, json: JSONObject, token: String?, verb: String = "POST") = client.newCall(
        Request.Builder().url(BuildConfig.API_BASE_URL + target)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .method(verb, json.toString().toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { JSONObject(it.body!!.string()) }
    val login = call("/api/auth/login", JSONObject().put("loginName", loginName).put("password", "123456"), null)
    return call(path, body, login.getJSONObject("data").getString("token"), method)
}
