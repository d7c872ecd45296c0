package com.taldefen.travelguard.ui.screens

import androidx.compose.runtime.Composer
import com.taldefen.travelguard.data.AppRepository

/**
 * Same callbacks as HomeScreensExternalLambda17 but without enabled and with a third captured Int.
 * Adding a callback needs a field, a constructor slot and an entry in invoke.
 */
class HomeScreensExternalLambda43 (
    val repository: AppRepository,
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
    val changed1: Int,
    val changed2: Int
): Function2<Composer, Int, Unit> {
    /**
     * Only the composer and p2 vary per call; every other argument is a captured field.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        homeScreenLambda43(
            repository = repository,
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
            changed2 = changed2,
            p1 = p1,
            p2 = p2
        )
    }
}
