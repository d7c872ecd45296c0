/*
 * Opens system settings screens where the user can exempt the app from battery optimization or
 * allow it to start on its own. Both public methods build an ordered list of intents and pass it
 * to startFirst, which stops at the first one the system launches.
 */
package com.taldefen.travelguard.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

// Opens the system screens behind the battery and autostart guides. Each attempt falls back to a
// more general settings screen when the device has no activity for the specific one.
object BackgroundPermissionHelper {

    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val uri = Uri.parse("package:${activity.packageName}")
        // Order: the direct request for this package, then the general optimization list, then the
        // app details page.
        startFirst(
            activity,
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri),
        )
    }

    /**
     * True when the lower-cased manufacturer and brand text contains either word, in any letter
     * case.
     */
    fun isHuaweiOrHonor(): Boolean {
        val maker = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return "huawei" in maker || "honor" in maker
    }

    fun openAutoStartSettings(activity: Activity) {
        // Vendor launch-management screens first, then the app's own details page.
        val vendorScreens = listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        ).map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
        startFirst(
            activity,
            *vendorScreens.toTypedArray(),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")),
        )
    }

    /**
     * startActivity throwing, for example when no activity matches, counts as a miss. If every
     * intent fails, nothing is shown and no error reaches the caller.
     */
    private fun startFirst(activity: Activity, vararg intents: Intent) {
        for (intent in intents) {
            if (runCatching { activity.startActivity(intent) }.isSuccess) return
        }
    }
}
