package com.taldefen.travelguard.data

import com.taldefen.travelguard.core.network.optObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Under a minute shows only seconds; whole minutes omit the seconds part, so 120 gives "2分钟" and
 * 125 gives "2分5秒".
 */
private fun formatSecondsForDisplay(seconds: Long): String {
    if (seconds < 60) return "${seconds}秒"
    val minutes = seconds / 60
    val restSeconds = seconds % 60
    return if (restSeconds == 0L) {
        "${minutes}分钟"
    } else {
        "${minutes}分${restSeconds}秒"
    }
}

/**
 * XXX writes the zone as an ISO offset such as +08:00, using the device's default time zone.
 */
private fun currentIsoTimeLabel(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.CHINA).format(Date())

private fun JSONObject.optNullableDouble(name: String): Double? {
    // A missing key and an explicit JSON null both give null rather than 0.0.
    if (!has(name) || isNull(name)) return null
    // Numeric strings are accepted; any other string or type yields null instead of throwing.
    return when (val raw = opt(name)) {
        is Number -> raw.toDouble()
        is String -> raw.toDoubleOrNull()
        else -> null
    }
}

// Looks for the array directly under "data", then under each given name (top level or inside "data"),
// then under "data.records" or "data.list".
private fun JSONObject.extractArray(vararg names: String): JSONArray? {
    // A bare array under "data" wins over every named key.
    if (opt("data") is JSONArray) return optJSONArray("data")
    val data = optObject("data")
    names.forEach { name ->
        if (opt(name) is JSONArray) return optJSONArray(name)
        if (data?.opt(name) is JSONArray) return data.optJSONArray(name)
    }
    if (data?.opt("records") is JSONArray) return data.optJSONArray("records")
    if (data?.opt("list") is JSONArray) return data.optJSONArray("list")
    return null
}

/**
 * Blank entries are dropped, so an empty array or empty string yields an empty list.
 */
private fun JSONObject.optStringList(name: String): List<String> {
    val raw = opt(name)
    return when (raw) {
        is JSONArray -> buildList {
            for (index in 0 until raw.length()) {
                val value = raw.optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
        is String -> raw.split(',', '，', '|').map { it.trim() }.filter { it.isNotBlank() }
        else -> emptyList()
    }
}
