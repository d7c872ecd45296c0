package com.taldefen.travelguard.ui.screens

import androidx.compose.runtime.Composer
import com.taldefen.travelguard.data.AppRepository

/**
 * Captures everything homeScreenLambda17 needs except the composer. All fields are vals, so
 * passing changed callbacks or flags takes a new instance.
 */
class HomeScreensExternalLambda17 (
    val repository: AppRepository,
    val enabled: Boolean,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onChange1: (Boolean) -> Unit,
    val onChange2: (Boolean) -> Unit,
    val onChange3: (Boolean) -> Unit,
    val onChange4: (Boolean) -> Unit,
    val onChange5: (Boolean) -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val changed: Int,
    val changed1: Int
): Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 arrive fresh on each call; changed and changed1 stay as they were when this
     * instance was built.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        homeScreenLambda17(
            repository = repository,
            enabled = enabled,
            onAction1 = onAction1,
            onAction2 = onAction2,
            onChange1 = onChange1,
            onChange2 = onChange2,
            onChange3 = onChange3,
            onChange4 = onChange4,
            onChange5 = onChange5,
            onAction3 = onAction3,
            onAction4 = onAction4,
            onAction5 = onAction5,
            changed = changed,
            changed1 = changed1,
            p1 = p1,
            p2 = p2
        )
    }
}
