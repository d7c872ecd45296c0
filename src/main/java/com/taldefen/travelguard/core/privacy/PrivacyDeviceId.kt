/*
 * Provides a random identifier per install that is created and returned only after privacy consent
 * has been accepted.
 */
package com.taldefen.travelguard.core.privacy

import android.content.Context
import java.util.UUID

object PrivacyDeviceId {
    private const val PREF_NAME = "privacy_device"
    private const val KEY_INSTALL_ID = "install_id"

    fun getDeviceIdAfterConsent(context: Context): String {
        val appContext = context.applicationContext
        // Without consent, an empty string is returned and nothing is stored.
        if (!PrivacyConsentStore.isAccepted(appContext)) return ""
        val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        // The first stored UUID is reused on later calls. Clearing consent does not remove it,
        // because it lives in a separate preferences file.
        if (!existing.isNullOrBlank()) return existing

        val newId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, newId).apply()
        return newId
    }
}
