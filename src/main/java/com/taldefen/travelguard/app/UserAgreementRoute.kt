/*
 * Shows the user agreement in LegalWebScreen with a fixed title and USER_AGREEMENT_URL. Its back
 * action pops the navigation stack, the same as PrivacyPolicyRoute apart from the title and URL.
 */
package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.taldefen.travelguard.ui.screens.LegalWebScreen
import com.taldefen.travelguard.ui.screens.USER_AGREEMENT_URL

internal class UserAgreementRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The title string goes to LegalWebScreen verbatim, and no route arguments are used.
        LegalWebScreen(
            title = "用户协议",
            url = USER_AGREEMENT_URL,
            onBack = { navController.popBackStack() }
        )
    }
}
