/*
 * Stops the alert foreground service, via the application context, when the owning Compose
 * disposable effect leaves composition.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.taldefen.travelguard.AlertForegroundService

internal class AlertAlarmDisposable(
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        AlertForegroundService.stop(context.applicationContext)
    }
}
