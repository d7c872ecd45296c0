/*
 * Draws a QR-scanning overlay: a translucent dark backdrop with a square frame centred on it, cyan
 * corner brackets, a scan line that sweeps up and down inside the frame, and a pill-shaped tip
 * label below. An infinite transition produces a 0..1 fraction, scanY, which the Canvas block
 * reads to place the scan line. All frame geometry is derived from the Canvas size, so changing
 * frameSize rescales the brackets' positions and the sweep range. The backdrop is only partly
 * opaque, so whatever lies beneath the overlay stays visible.
 */
package com.taldefen.travelguard.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * frameSize sets the side of the square scan frame; tip is the label text shown under it.
 */
@Composable
fun QrScanOverlay(
    modifier: Modifier = Modifier,
    frameSize: Dp = 246.dp,
    tip: String = "将二维码放入框内，自动识别",
) {
    val infinite = rememberInfiniteTransition(label = "qr-scan")
    // Runs linearly from 0 to 1 over 1600 ms and then reverses back to 0, so one full
    // down-and-back sweep takes 3200 ms.
    val scanY by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scan-line",
    )

    // The 22% black fill covers the whole area given by modifier and dims the content underneath.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.22f)),
    ) {
        // The frame and the label are centred together as one column, so the frame's centre sits
        // above the screen centre by half the spacer-plus-label height.
        Column(
            modifier = Modifier
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(frameSize),
                contentAlignment = Alignment.Center,
            ) {
                // Fills the frameSize box, so size.width and size.height both equal frameSize in
                // pixels.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // These values are in dp and are converted with dp.toPx() at each use, so the
                    // drawing keeps its proportions across screen densities.
                    val stroke = 4f
                    val lineLen = 34f
                    val corner = 18f
                    val pad = 16f
                    val accent = Color(0xFF22D3EE)
                    val outline = Color.White.copy(alpha = 0.65f)

                    // With no topLeft or size given, the rounded outline spans the whole canvas.
                    drawRoundRect(
                        color = outline,
                        style = Stroke(width = 1.2f.dp.toPx()),
                        cornerRadius = CornerRadius(corner.dp.toPx(), corner.dp.toPx()),
                    )

                    // Draws an L-shaped bracket: two round-capped strokes that share the start
                    // point.
                    fun accentPath(
                        start: Offset,
                        end1: Offset,
                        end2: Offset,
                    ) {
                        drawLine(
                            color = accent,
                            start = start,
                            end = end1,
                            strokeWidth = stroke.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            color = accent,
                            start = start,
                            end = end2,
                            strokeWidth = stroke.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }

                    // Four corners.
                    accentPath(
                        start = Offset(x = 0f, y = 0f),
                        end1 = Offset(x = lineLen.dp.toPx(), y = 0f),
                        end2 = Offset(x = 0f, y = lineLen.dp.toPx()),
                    )
                    // The top-right bracket starts at the canvas corner, with arms running left
                    // and down; the brackets sit on the square's exact corners, outside the
                    // outline's 18 dp rounding.
                    accentPath(
                        start = Offset(x = size.width, y = 0f),
                        end1 = Offset(x = size.width - lineLen.dp.toPx(), y = 0f),
                        end2 = Offset(x = size.width, y = lineLen.dp.toPx()),
                    )
                    accentPath(
                        start = Offset(x = 0f, y = size.height),
                        end1 = Offset(x = lineLen.dp.toPx(), y = size.height),
                        end2 = Offset(x = 0f, y = size.height - lineLen.dp.toPx()),
                    )
                    accentPath(
                        start = Offset(x = size.width, y = size.height),
                        end1 = Offset(x = size.width - lineLen.dp.toPx(), y = size.height),
                        end2 = Offset(x = size.width, y = size.height - lineLen.dp.toPx()),
                    )

                    // The sweep is inset 16 dp from the top and bottom. With the default 246 dp
                    // frame it runs from 16 dp to 230 dp.
                    val top = pad.dp.toPx()
                    val bottom = size.height - pad.dp.toPx()
                    val left = pad.dp.toPx()
                    val right = size.width - pad.dp.toPx()
                    // Interpolates linearly between top and bottom. Example: scanY 0.5 gives 16 +
                    // 214 × 0.5 = 123 dp, the frame's middle.
                    val y = top + (bottom - top) * scanY

                    drawLine(
                        color = accent.copy(alpha = 0.95f),
                        start = Offset(left, y),
                        end = Offset(right, y),
                        strokeWidth = 3.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    // A wide, faint trailing glow 6 dp below the main line. At the bottom of the
                    // sweep (230 dp) its centre lies at 236 dp and its 10 dp width reaches 241 dp,
                    // still inside the 246 dp frame.
                    drawLine(
                        color = accent.copy(alpha = 0.25f),
                        start = Offset(left, y + 6.dp.toPx()),
                        end = Offset(right, y + 6.dp.toPx()),
                        strokeWidth = 10.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))
            // A 999 dp corner radius is larger than half the label's height, so the corners are
            // clamped into fully round ends, giving a pill shape.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color.Black.copy(alpha = 0.58f),
            ) {
                // The padding gives the text room inside the pill, and the white text contrasts
                // with the 58% black background.
                Text(
                    text = tip,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
