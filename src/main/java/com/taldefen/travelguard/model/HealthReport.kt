/*
 * Holds one user's health report within a group, with status, temperature and creation time kept
 * as plain strings.
 */
package com.taldefen.travelguard.model

data class HealthReport(
    val id: String,
    val groupId: String,
    val userId: String,
    val userName: String,
    val status: String,
    val temperature: String,
    val symptoms: List<String>,
    val remark: String,
    val createdAtLabel: String
)
