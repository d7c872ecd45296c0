@file:JvmName("ApiClientKt")

package com.taldefen.travelguard.core.network

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.requireSuccess(defaultMessage: String): JSONObject {
    val message = optString("message", optString("msg", defaultMessage)).ifBlank { defaultMessage }
    return when {
        has("code") -> {
            val code = optInt("code", -1)
            if (code != 0 && code != 200) throw IllegalStateException(message)
            this
        }
        has("success") && !optBoolean("success", false) -> throw IllegalStateException(message)
        else -> this
    }
}

fun JSONObject.optObject(name: String): JSONObject? = opt(name) as? JSONObject

fun JSONObject.optArraySafe(name: String): JSONArray? = opt(name) as? JSONArray
