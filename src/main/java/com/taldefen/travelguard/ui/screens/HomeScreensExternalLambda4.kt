package com.taldefen.travelguard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.TourGroup

/**
 * All inputs, including onDone and the Boolean state, are fixed at construction and reused on
 * every call.
 */
class HomeScreensExternalLambda4 (
    val group: TourGroup,
    val context: Context,
    val repository: AppRepository,
    val onDone: (String?) -> Unit,
    val state: MutableState<Boolean>
): Function0<Unit> {
    override operator fun invoke() {
        homeScreenLambda4(
            group = group,
            context = context,
            repository = repository,
            onDone = onDone,
            state = state
        )
    }
}
