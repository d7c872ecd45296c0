package com.taldefen.travelguard.ui.screens

import androidx.compose.runtime.Composer
import com.taldefen.travelguard.data.AppRepository

/**
 * Fields match HomeScreensExternalLambda43 but with two captured Ints instead of three. The two
 * classes are not interchangeable, because each forwards to its own function.
 */
class HomeScreensExternalLambda48 (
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
    val changed1: Int
): Function2<Composer, Int, Unit> {
    /**
     * Every call through this instance passes the same captured callbacks.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        homeScreenLambda48(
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
            p1 = p1,
            p2 = p2
        )
    }
}
