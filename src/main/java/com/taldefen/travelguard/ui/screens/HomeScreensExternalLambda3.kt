package com.taldefen.travelguard.ui.screens

import androidx.compose.runtime.MutableState
import com.taldefen.travelguard.data.AppRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Binds repository, scope and three states once, so each invoke only needs the incoming string.
 */
class HomeScreensExternalLambda3 (
    val repository: AppRepository,
    val scope: CoroutineScope,
    val firstState: MutableState<Boolean>,
    val secondState: MutableState<Boolean>,
    val thirdState: MutableState<String?>
): Function1<String, Unit> {
    override operator fun invoke(p1: String) {
        homeScreenLambda3(
            repository = repository,
            scope = scope,
            firstState = firstState,
            secondState = secondState,
            thirdState = thirdState,
            p1 = p1
        )
    }
}
