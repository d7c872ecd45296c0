package com.taldefen.travelguard.ui.common

import java.text.SimpleDateFormat
import java.util.Locale

// Parses a member's time text into epoch millis; returns null when no known pattern matches.
private fun parseTimeMillis(value: String): Long? {
    val raw = value.trim()
    if (raw.isBlank()) return null
    // This literal means "just now", so it maps to the current time rather than a parsed value.
    if (raw == "刚刚") return System.currentTimeMillis()
    val normalized = normalizeTimeText(raw)
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    return patterns.firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply {
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over, so such text returns null.
                isLenient = false
            }.parse(normalized)?.time
        }.getOrNull()
    }
}

// Cuts fractional seconds down to milliseconds when the text ends with a zone offset.
private fun normalizeTimeText(value: String): String {
    val text = value.trim()
    // Java's SimpleDateFormat reads only three fraction digits as milliseconds, so
    // "12:00:00.1234567+08:00" becomes "12:00:00.123+08:00"; without a trailing offset the text is
    // left unchanged.
    return text.replace(Regex("(\\.\\d{3})\\d+([+-]\\d{2}:\\d{2})$")) { match ->
        match.groupValues[1] + match.groupValues[2]
    }
}

private fun markerAnchorY(isLargeMode: Boolean): Float {
    return if (isLargeMode) 0.76f else 0.5f
}

internal fun markerZoomBucket(zoom: Float): Int {
    return when {
        // Zoom 18.8 or more gives bucket 2, 17.5 up to 18.8 gives 1, anything lower gives 0.
        zoom >= 18.8f -> 2
        zoom >= 17.5f -> 1
        else -> 0
    }
}
