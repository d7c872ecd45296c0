/*
 * Shows the group edit screen for the group id passed as a navigation argument. It loads that
 * group's data from the repository and shows loading until the load finishes and the guide,
 * tourist and extras loads are idle. It saves drafts in the supplied coroutine scope: on success
 * it toasts and pops back, and on failure it toasts the error message or a fallback text.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.GroupDraft
import com.taldefen.travelguard.ui.common.toast
import com.taldefen.travelguard.ui.screens.GroupEditorScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupEditorDestination(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val groupId = entry.arguments?.getString("groupId").orEmpty()
        // The flag is keyed on groupId, so each new group starts as not ready until its own data
        // has been fetched.
        val realtimeReady = remember(groupId) { mutableStateOf(false) }
        LaunchedEffect(groupId) {
            realtimeReady.value = false
            // Login data is loaded before the group bundle, and the flag is set only after both
            // calls return.
            repo.loadAfterLogin()
            repo.loadGroupRealtimeBundle(groupId)
            realtimeReady.value = true
        }
        val group = repo.findGroup(groupId)
        val loading = !realtimeReady.value ||
            repo.guideLoading ||
            repo.touristLoading ||
            repo.extrasLoading
        val pop: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val saveGroup = remember(coroutineScope, repo, groupId, context, navController) {
            { draft: GroupDraft ->
                coroutineScope.launch {
                    // runCatching keeps a thrown update from ending the coroutine, and exactly one
                    // of the two branches below runs.
                    val saved = runCatching { repo.updateGroup(groupId, draft) }
                    if (saved.isSuccess) {
                        context.toast("团队信息已更新")
                        navController.popBackStack()
                    }
                    saved.exceptionOrNull()?.let { context.toast(it.message ?: "修改失败") }
                }
                // This makes the lambda return Unit rather than the launched Job.
                Unit
            }
        }
        GroupEditorScreen(
            title = "编辑团队",
            group = group,
            onBack = pop,
            isOwner = true,
            loading = loading,
            onSave = saveGroup
        )
    }
}
