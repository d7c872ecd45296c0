/*
 * Restarts the location foreground service when a broadcast arrives, but only if privacy consent
 * is given, a persisted enabled flag is true and fine or coarse location permission is granted.
 * The flag lives in a private SharedPreferences file whose name and key are public constants, so
 * other code can set it. Without consent the flag is cleared, so later broadcasts do nothing until
 * it is set again.
 */
package com.taldefen.travelguard.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.taldefen.travelguard.core.privacy.PrivacyConsentStore

class LocationRestartReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "LocationRestartReceiver"

        const val PREFS_NAME = "location_service_state"
        const val KEY_ENABLED = "enabled"
    }

    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        if (!PrivacyConsentStore.isAccepted(context)) {
            prefs.edit()
                .putBoolean(KEY_ENABLED, false)
                .apply()

            Log.w(TAG, "用户未同意隐私政策，不重启定位服务")
            return
        }

        // The default is false, so the service is not restarted when the flag was never written.
        val enabled = prefs.getBoolean(KEY_ENABLED, false)

        if (!enabled) {
            Log.i(TAG, "定位服务未启用，不重启")
            return
        }

        if (!context.hasLocationPermission()) {
            Log.w(TAG, "没有定位权限，无法重启定位服务")
            return
        }

        Log.i(TAG, "尝试重启定位前台服务")

        // The application context is passed because the receiver's context is only valid during
        // onReceive.
        LocationForegroundService.start(context.applicationContext)
    }
}

/**
 * Either permission is enough, so approximate-only location still allows a restart.
 */
private fun Context.hasLocationPermission(): Boolean {
    val fineGranted =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    val coarseGranted =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    return fineGranted || coarseGranted
}
