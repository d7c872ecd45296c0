package com.taldefen.travelguard.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Row content for the map card's tracking button, shown as bold text.
 */
internal val tencentMapCardLambda1: @Composable RowScope.() -> Unit = {
                Text("追踪", fontWeight = FontWeight.Black)
            }
