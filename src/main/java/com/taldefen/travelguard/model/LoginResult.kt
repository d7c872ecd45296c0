/*
 * Wraps a single UserSession as its only property.
 */
package com.taldefen.travelguard.model

data class LoginResult(
    val session: UserSession
)
