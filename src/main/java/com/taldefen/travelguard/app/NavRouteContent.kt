package com.taldefen.travelguard.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * A NavHost destination body: AppRoot builds the route and composes Content with the destination's
 * scope and back-stack entry.
 */
interface NavRouteContent {
    @Composable
    fun Content(animatedScope: AnimatedContentScope, entry: NavBackStackEntry)
}
