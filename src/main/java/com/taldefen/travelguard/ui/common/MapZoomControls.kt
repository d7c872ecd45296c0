package com.taldefen.travelguard.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Zoom out and zoom in buttons of the map card, side by side. */
@Composable
fun MapZoomControls(
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf("−" to onZoomOut, "+" to onZoomIn).forEach { (label, onClick) ->
            Surface(
                onClick = onClick,
                modifier = Modifier.size(30.dp),
                shape = CircleShape,
                color = Color(0xFF555B62),
                contentColor = Color.White,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.78f))
            ) {
                Text(label, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.wrapContentSize(Alignment.Center))
            }
        }
    }
}
