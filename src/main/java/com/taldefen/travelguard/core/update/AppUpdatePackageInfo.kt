/*
 * Describes a downloadable update artifact, parsed from JSON.
 */
package com.taldefen.travelguard.core.update

import org.json.JSONObject

data class AppUpdatePackageInfo(
    val artifactId: Long,
    val fileName: String,
    val downloadUrl: String,
    val fileSize: Long,
    val sha256: String,
) {
    companion object {
        /**
         * Missing keys yield 0 for the numbers and empty strings for the text, with no error
         * thrown.
         */
        fun fromJson(json: JSONObject) = AppUpdatePackageInfo(
            artifactId = json.optLong("artifactId", 0L),
            fileName = json.optString("fileName"),
            downloadUrl = json.optString("downloadUrl"),
            fileSize = json.optLong("fileSize", 0L),
            sha256 = json.optString("sha256")
        )
    }
}
