/*
 * Holds the update prompt's display options and button labels, parsed from JSON.
 */
package com.taldefen.travelguard.core.update

import org.json.JSONObject

data class AppUpdateUiInfo(
    val canSkip: Boolean,
    val showReleaseNotes: Boolean,
    val buttonText: String,
    val cancelText: String,
) {
    companion object {
        /**
         * Missing flags default to true; blank or missing labels fall back to the built-in Chinese
         * texts.
         */
        fun fromJson(json: JSONObject) = AppUpdateUiInfo(
            canSkip = json.optBoolean("canSkip", true),
            showReleaseNotes = json.optBoolean("showReleaseNotes", true),
            buttonText = json.optString("buttonText").ifBlank { "立即更新" },
            cancelText = json.optString("cancelText").ifBlank { "以后再说" }
        )
    }
}
