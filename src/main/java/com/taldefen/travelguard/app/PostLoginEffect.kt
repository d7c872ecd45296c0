/*
 * Runs work after login, but only once the privacy terms are accepted: it starts the permission
 * flow, then asks the repository for its post-login load.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldefen.travelguard.data.AppRepository
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class PostLoginEffect(
    private val context: Context,
    private val repository: AppRepository,
    private val privacyAccepted: MutableState<Boolean>
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The flag is read once per call. If it is false, both steps are skipped, and accepting
        // later needs another invoke.
        if (privacyAccepted.value) {
            startPostLoginPermissionFlow(context)
            repository.loadAfterLoginOnce()
        }
    }
}
