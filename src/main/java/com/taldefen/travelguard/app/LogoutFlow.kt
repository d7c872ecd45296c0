package com.taldefen.travelguard.app

import android.content.Context
import androidx.navigation.NavHostController
import com.taldefen.travelguard.PushSessionStore
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.location.LocationForegroundService
import com.taldefen.travelguard.navigation.AppRoutes

/**
 * Stops location tracking and signs out before touching navigation. Nothing here catches a failing
 * repo.logout(), which would skip the last two steps.
 */
suspend fun logoutFlow(context: Context, repo: AppRepository, navController: NavHostController) {
    LocationForegroundService.stop(context)
    repo.logout()
    // 登出：清掉本机记录的登录账号，并回到登录页且清空返回栈
    PushSessionStore.clearLoggedInAccount(context)
    navController.navigate(AppRoutes.Login) { popUpTo(navController.graph.id) { inclusive = true } }
}
