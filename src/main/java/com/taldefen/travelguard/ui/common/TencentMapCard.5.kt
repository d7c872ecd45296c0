package com.taldefen.travelguard.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Battery level line of a member card and the battery level icon beside it.
@Composable
private fun MemberBatteryInfoLine(level: Int) {
    val lowLevel = 20
    // Zero or negative counts as unknown, so a real 0% reading shows "未知" instead of "0%".
    val hasLevel = level > 0
    // Readings above 100 display as 100%. Negative ones are already unknown.
    val safeLevel = level.coerceIn(0, 100)
    val batteryText = if (hasLevel) "$safeLevel%" else "未知"
    val batteryColor = when {
        !hasLevel -> Color(0xFF8A97AA)
        // At 20% or below the colour turns orange, and it is green above that.
        safeLevel <= lowLevel -> Color(0xFFFF8A1D)
        else -> Color(0xFF18A058)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "电量",
            modifier = Modifier.width(68.dp),
            color = Color(0xFF6F7C91),
            fontSize = 13.sp
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BatteryLevelIcon(
                level = safeLevel,
                hasLevel = hasLevel,
                color = batteryColor
            )
            Spacer(Modifier.width(7.dp))
            Text(
                text = batteryText,
                color = batteryColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
@Composable
private fun BatteryLevelIcon(
    level: Int,
    hasLevel: Boolean,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The level is clamped again here because callers may pass raw values.
    val fillFraction = if (hasLevel) level.coerceIn(0, 100) / 100f else 0f
    // Outline and cap turn grey when the level is unknown
    val outlineColor = if (hasLevel) color else Color(0xFFB8C0CC)
    Canvas(
        modifier = modifier
            .width(28.dp)
            .height(16.dp)
    ) {
        val stroke = 1.4.dp.toPx()
        val capWidth = 4.dp.toPx()
        val bodyWidth = size.width - capWidth
        // The body is 2dp shorter than the canvas and starts 1dp down, so the stroke is not
        // clipped at the top or bottom.
        val bodyHeight = size.height - 2.dp.toPx()
        val bodyTop = 1.dp.toPx()
        val corner = 3.5.dp.toPx()
        val fillInset = 3.dp.toPx()
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(0f, bodyTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = CornerRadius(corner, corner),
            style = Stroke(width = stroke)
        )
        // Fill spans the body minus a 3dp inset on each side. Example: 28dp canvas gives a 24dp
        // body, an 18dp inner width, and 9dp of fill at 50%.
        val internalWidth = (bodyWidth - fillInset * 2f) * fillFraction
        // Any known level above zero gets at least 2dp of fill, so a 1% battery still shows a
        // sliver.
        val visibleFill = internalWidth.coerceAtLeast(if (hasLevel && level > 0) 2.dp.toPx() else 0f)
        if (visibleFill > 0f) {
            drawRoundRect(
                color = color.copy(alpha = 0.88f),
                topLeft = Offset(fillInset, bodyTop + fillInset),
                size = Size(visibleFill, bodyHeight - fillInset * 2f),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
        }
        // The cap sits 1dp right of the body and is centred vertically. It uses 3dp of the 4dp
        // reserved for it.
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(bodyWidth + 1.dp.toPx(), size.height / 2f - 3.dp.toPx()),
            size = Size(3.dp.toPx(), 6.dp.toPx()),
            cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx())
        )
    }
}
