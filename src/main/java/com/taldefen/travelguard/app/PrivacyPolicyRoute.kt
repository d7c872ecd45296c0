package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.ui.screens.LegalWebScreen

/**
 * Shows the privacy policy as a web page with a fixed title and address; back pops this
 * destination.
 */
private class PrivacyPolicyRoute(
    private val navController: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LegalWebScreen(
            title = "隐私政策",
            url = "https://legal.example/public/privacy.html",
            onBack = { navController.popBackStack() }
        )
    }
}
