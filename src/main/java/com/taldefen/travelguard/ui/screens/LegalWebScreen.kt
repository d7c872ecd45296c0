/*
 * Embeds a WebView under a back bar and loads the given address. A plain WebViewClient keeps link
 * navigation inside the view instead of passing it to another app.
 */
package com.taldefen.travelguard.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows a legal page from its web address inside the app.
 */
@Composable
fun LegalWebScreen(title: String, url: String, onBack: () -> Unit) {
    BackScaffold(title = title, onBack = onBack) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
            update = { view -> if (view.url != url) view.loadUrl(url) },
            modifier = Modifier.padding(padding).fillMaxSize(),
        )
    }
}
