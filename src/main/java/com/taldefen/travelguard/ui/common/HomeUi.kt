package com.taldefen.travelguard.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizes shared by the home screens' cards. */
object HomeUi {
    fun mapCardHeight(): Dp = 360.dp
}
