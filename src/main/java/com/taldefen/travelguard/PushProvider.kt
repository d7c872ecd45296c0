/*
 * Contract for a push provider: a channel and display name, checks for configuration and device
 * support, and token registration for an account.
 */
package com.taldefen.travelguard

import android.content.Context

interface PushProvider {
    val channel: PushChannel
    val displayName: String
    fun isConfigured(): Boolean
    fun isSupported(context: Context): Boolean
    fun registerToken(context: Context, account: String)
}
