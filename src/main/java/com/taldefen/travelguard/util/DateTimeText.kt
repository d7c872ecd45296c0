package com.taldefen.travelguard.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val DATE_TIME_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val DATE_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Server time text as local "yyyy-MM-dd HH:mm:ss". Reads ISO 8601 with or without an offset,
 * "yyyy-MM-dd HH:mm:ss" and epoch seconds or milliseconds; a blank or "null" text gives the
 * fallback, and a text that is no time (such as "刚刚") is returned as it is.
 */
fun formatDateTimeText(raw: String?, fallback: String = ""): String {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty() || text == "null") return fallback
    // Text that does not parse as a time comes back unchanged.
    return parseServerTime(text)?.format(DATE_TIME_TEXT) ?: text
}

/** Server date or time text as local "yyyy-MM-dd"; blank gives "", other text stays as it is. */
fun formatDateText(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty() || text == "null") return ""
    return parseServerTime(text)?.format(DATE_TEXT) ?: text
}

private fun parseServerTime(text: String): LocalDateTime? {
    val zone = ZoneId.systemDefault()
    // Empty text never gets here. A digit run too long for Long returns null, so the raw text is
    // shown.
    if (text.all { it.isDigit() }) {
        val value = text.toLongOrNull() ?: return null
        // Ten digits or fewer are seconds; longer values are milliseconds.
        val millis = if (text.length > 10) value else value * 1000
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone)
    }
    // Offset forms are tried first and moved to the device zone. A local date-time is taken as it
    // is, without conversion, and a bare date falls to midnight.
    runCatching { return OffsetDateTime.parse(text).atZoneSameInstant(zone).toLocalDateTime() }
    // Turns the space form into ISO, so "yyyy-MM-dd HH:mm:ss" parses here.
    runCatching { return LocalDateTime.parse(text.replace(' ', 'T')) }
    runCatching { return LocalDate.parse(text).atStartOfDay() }
    return null
}
