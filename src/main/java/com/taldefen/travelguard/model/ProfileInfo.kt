/*
 * Holds a user's id, real name, mobile number and optional nickname.
 */
package com.taldefen.travelguard.model

data class ProfileInfo(
    val userId: Long,
    val realName: String,
    val nickname: String?,
    val mobile: String
)
