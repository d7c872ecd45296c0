/*
 * Shows the privacy policy in LegalWebScreen with a fixed title and PRIVACY_POLICY_URL. Its back
 * action pops the navigation stack.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.ui.screens.LegalWebScreen
import com.taldefen.travelguard.ui.screens.PRIVACY_POLICY_URL

internal class PrivacyPolicyRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The title string goes to LegalWebScreen verbatim. Nothing is read from the back stack
        // entry.
        LegalWebScreen(
            title = "隐私政策",
            url = PRIVACY_POLICY_URL,
            onBack = { navController.popBackStack() }
        )
    }
}
