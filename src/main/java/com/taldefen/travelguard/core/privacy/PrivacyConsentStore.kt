/*
 * Keeps the user's privacy consent in a private SharedPreferences file as a flag plus the time of
 * acceptance. PrivacyDeviceId reads this flag before it creates or returns an identifier.
 */
package com.taldefen.travelguard.core.privacy

import android.content.Context

object PrivacyConsentStore {
    private const val PREF_NAME = "privacy_consent"
    private const val KEY_ACCEPTED = "accepted"
    private const val KEY_ACCEPTED_AT = "accepted_at"

    fun isAccepted(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ACCEPTED, false)
    }

    fun accept(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // isAccepted sees true straight away.
        prefs.edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Clearing removes both keys, so isAccepted returns false again.
        prefs.edit().clear().apply()
    }
}
