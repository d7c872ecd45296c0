package com.taldefen.travelguard.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Back arrow icon; contentDescription is null, so screen readers get no label from the icon
 * itself.
 */
internal val componentsLambda1 = @Composable {
        Icon(Icons.Rounded.ArrowBack, contentDescription = null)
    }
