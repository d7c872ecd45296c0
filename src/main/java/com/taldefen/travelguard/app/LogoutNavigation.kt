package com.taldefen.travelguard.app

import android.content.Context
import androidx.navigation.NavHostController
import com.taldefen.travelguard.PushSessionStore
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.location.LocationForegroundService
import com.taldefen.travelguard.navigation.AppRoutes

// Stops location tracking, signs out and returns to the login screen with the back stack cleared.
internal class LogoutNavigation(
    private val context: Context,
    private val repo: AppRepository,
    private val navController: NavHostController,
) {
    /**
     * Must run on the main thread's scope because it navigates; the order matches the home
     * screen's logout.
     */
    suspend fun run() {
        LocationForegroundService.stop(context)
        repo.logout()
        PushSessionStore.clearLoggedInAccount(context)
        navController.navigate(AppRoutes.Login) {
            // Inclusive pop of the graph root empties the back stack before login is shown.
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }
}
