/*
 * Two alert severities; declaration order makes WARNING compare lower than CRITICAL.
 */
package com.taldefen.travelguard.model

enum class AlertLevel {
    WARNING,
    CRITICAL
}
