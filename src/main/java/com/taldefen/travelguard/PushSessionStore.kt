/*
 * Keeps the push account in private SharedPreferences, with save, read and clear operations on a
 * single key.
 */
package com.taldefen.travelguard

import android.content.Context

object PushSessionStore {

    private const val PREFS_NAME = "travel_guard_push"
    private const val KEY_LOGGED_IN_ACCOUNT = "logged_in_account"

    /**
     * apply() writes to disk asynchronously, but a read made right afterwards already sees the new
     * value.
     */
    fun saveLoggedInAccount(context: Context, account: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOGGED_IN_ACCOUNT, account)
            .apply()
    }

    /**
     * Returns null when nothing is stored or the stored value is blank, so "" and "  " both read
     * back as null.
     */
    fun getLoggedInAccount(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LOGGED_IN_ACCOUNT, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun clearLoggedInAccount(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LOGGED_IN_ACCOUNT)
            .apply()
    }
}
