/*
 * Names two scheduling modes: all day, or a daily time window.
 */
package com.taldefen.travelguard.model

enum class ScheduleType {
    ALL_DAY,
    DAILY_WINDOW
}
