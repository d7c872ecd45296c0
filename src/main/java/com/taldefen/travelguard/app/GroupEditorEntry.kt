/*
 * Wires the new-group editor screen, opened with no starting draft, to back navigation and to
 * createGroupFlow, which runs in the coroutine scope passed in.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.GroupDraft
import com.taldefen.travelguard.ui.screens.GroupEditorScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.GroupEditorEntry(
    entry: NavBackStackEntry,
    navController: NavHostController,
    scope: CoroutineScope,
    repo: AppRepository,
    context: Context,
) {
    // Remembered per controller so the screen gets the same lambda across recompositions; the
    // trailing Unit discards popBackStack's Boolean result.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // The launch returns at once; success and failure are handled inside createGroupFlow.
    val onCreate =
        remember(scope, repo, context, navController) { { draft: GroupDraft -> scope.launch { createGroupFlow(repo, draft, context, navController) }; Unit } }
    GroupEditorScreen(
        title = "新建团队",
        initialDraft = null,
        onBack = onBack,
        onCreate = onCreate
    )
}
