/*
 * Fetches one group's join QR through the repository and renders its content as a QR bitmap, with
 * the group name above it and the raw content below. A per-group loaded flag decides when the
 * repository's shared currentQrInfo may be read. The bitmap is rebuilt only when the content text
 * changes. A spinner stays up until this screen's load has finished and while the repository still
 * reports qrLoading.
 */
package com.taldefen.travelguard.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.ui.common.toast

/**
 * Loads the group's join QR from the repository and draws its content as a QR code.
 */
@Composable
fun GroupQrScreen(repository: AppRepository, groupId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // currentQrInfo may still hold another group's code, so it is shown only after this load.
    var loaded by remember(groupId) { mutableStateOf(false) }
    // Runs once per groupId. A failed load is toasted but still sets loaded, so the page moves to
    // its empty state and does not spin forever.
    LaunchedEffect(groupId) {
        runCatching { repository.loadGroupQr(groupId) }
            .onFailure { context.toast(it.message ?: "获取二维码失败") }
        loaded = true
    }
    val qr = repository.currentQrInfo.takeIf { loaded }
    // Keyed on the content string, so the 512-pixel encode runs only when the content changes and
    // not on every recomposition. Blank or missing content gives no image.
    val image = remember(qr?.qrContent) { qr?.qrContent?.takeIf { it.isNotBlank() }?.let(::qrImage) }

    BackScaffold(title = "团队二维码", onBack = onBack) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when {
                !loaded || repository.qrLoading -> CircularProgressIndicator()
                // Both a missing info object and blank content end here, because blank content
                // leaves image null.
                qr == null || image == null -> Text("暂无二维码")
                else -> {
                    Text(qr.groupName, style = MaterialTheme.typography.titleLarge)
                    Image(image, contentDescription = "团队二维码", modifier = Modifier.size(260.dp))
                    Text(qr.qrContent, style = MaterialTheme.typography.bodySmall)
                    Text("游客扫描二维码即可加入团队")
                }
            }
        }
    }
}

/**
 * Encodes the text as a QR code in UTF-8 with a one-module margin at 512 by 512 pixels. It then
 * copies the bit matrix into an ARGB bitmap: set modules become black and the rest white.
 */
private fun qrImage(content: String): ImageBitmap {
    val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 512, 512, hints)
    val width = matrix.width
    // Pixels are filled row by row, with width and height read back from the matrix. For example,
    // index 1030 at width 512 maps to column 6 of row 2.
    val pixels = IntArray(width * matrix.height) { index ->
        if (matrix.get(index % width, index / width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
