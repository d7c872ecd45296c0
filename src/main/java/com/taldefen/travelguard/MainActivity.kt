package com.taldefen.travelguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.taldefen.travelguard.app.TravelGuardApp
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.location.LocationForegroundService
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer

// Hosts the app, hands privacy consent to the map and location SDKs, and runs the post-login
// chain: runtime permissions, location service, then the battery and autostart guides (each once).
class MainActivity : ComponentActivity() {
    enum class GuideDialogType { BATTERY, AUTOSTART, NONE }

    enum class NextGuideAfterReturn { NONE, AUTOSTART }

    val guideDialogState = mutableStateOf(GuideDialogType.NONE)
    var nextGuideAfterReturn = NextGuideAfterReturn.NONE

    private var permissionsRequested = false
    private var awaitingPermissions = false

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            awaitingPermissions = false
            continueAfterPermissions()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PrivacyConsentStore.isAccepted(this)) applyThirdPartyPrivacyAgree()
        setContent { MaterialTheme { GuideDialogContent(this) { TravelGuardApp() } } }
    }

    override fun onResume() {
        super.onResume()
        // Back from the battery settings: the autostart guide comes next.
        if (nextGuideAfterReturn == NextGuideAfterReturn.AUTOSTART) {
            nextGuideAfterReturn = NextGuideAfterReturn.NONE
            showAutoStartGuideIfNeeded()
        }
    }

    fun applyThirdPartyPrivacyAgree() {
        TencentMapInitializer.setAgreePrivacy(true)
        TencentLocationManager.setUserAgreePrivacy(true)
    }

    fun startPostLoginPermissionFlowIfNeeded() {
        if (awaitingPermissions) return
        val missing = postLoginPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // The system prompt is asked once per launch; later logins go on with what was granted.
        if (missing.isNotEmpty() && !permissionsRequested) {
            permissionsRequested = true
            awaitingPermissions = true
            permissionLauncher.launch(missing.toTypedArray())
        } else {
            continueAfterPermissions()
        }
    }

    private fun postLoginPermissions(): List<String> {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        return permissions
    }

    private fun continueAfterPermissions() {
        val locationGranted = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        if (locationGranted) LocationForegroundService.start(this)
        if (guideDialogState.value != GuideDialogType.NONE) return
        if (!guidePrefs().getBoolean(KEY_BATTERY_HANDLED, false)) {
            guideDialogState.value = GuideDialogType.BATTERY
        } else {
            showAutoStartGuideIfNeeded()
        }
    }

    fun showAutoStartGuideIfNeeded() {
        if (!guidePrefs().getBoolean(KEY_AUTOSTART_HANDLED, false)) {
            guideDialogState.value = GuideDialogType.AUTOSTART
        }
    }

    fun markBatteryGuideHandled() {
        guidePrefs().edit().putBoolean(KEY_BATTERY_HANDLED, true).apply()
    }

    fun markAutoStartGuideHandled() {
        guidePrefs().edit().putBoolean(KEY_AUTOSTART_HANDLED, true).apply()
    }

    private fun guidePrefs() = getSharedPreferences(GUIDE_PREFS, Context.MODE_PRIVATE)

    @Composable
    fun SystemStyleGuideDialog(
        title: String,
        message: String,
        confirmText: String,
        dismissText: String,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit,
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(title) },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        )
    }

    private companion object {
        const val GUIDE_PREFS = "background_guides"
        const val KEY_BATTERY_HANDLED = "battery_guide_handled"
        const val KEY_AUTOSTART_HANDLED = "autostart_guide_handled"
    }
}
