/*
 * Bundles an account's identity, contact, role and organisation fields with a token into one
 * immutable value; the nullable fields may be absent.
 */
package com.taldefen.travelguard.model

data class UserSession(
    val account: String,
    val userId: Long,
    val displayName: String,
    val nickname: String?,
    val realName: String?,
    val mobile: String?,
    val role: UserRole,
    val roleCode: String?,
    val roleName: String?,
    val orgId: Int?,
    val orgName: String?,
    val token: String
)
