/*
 * Describes the server's answer to an update check and turns its JSON into typed fields through
 * fromJson. Missing fields get defaults there, so nothing is left null except releaseId and the
 * three nested objects. Computed properties then choose the install path and the dialog texts, and
 * let values from the nested ui object override the built-in defaults.
 */
package com.taldefen.travelguard.core.update

import org.json.JSONObject

data class AppUpdateInfo(
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val installMode: String,          // "DIRECT_APK" / "STORE_LINK" / ...
    val currentVersionCode: Long,
    val currentVersionName: String,
    val latestVersionCode: Long,
    val latestVersionName: String,
    val minSupportedVersionCode: Long,

    val releaseTitle: String,
    val releaseNotes: String,

    val releaseId: Long?,

    val pkg: AppUpdatePackageInfo?,
    val store: AppUpdateStoreInfo?,
    val ui: AppUpdateUiInfo?
) {
    val isDirectApk: Boolean get() = installMode.equals("DIRECT_APK", ignoreCase = true)
    /**
     * TESTFLIGHT is handled as a store link too. The default installMode "NO_UPDATE" makes both of
     * these properties false.
     */
    val isStoreLink: Boolean get() = installMode.equals("STORE_LINK", true) || installMode.equals("TESTFLIGHT", true)

    /**
     * An explicit ui value wins. Otherwise skipping is allowed only when the update is not forced,
     * so with ui absent and forceUpdate true, canSkip is false.
     */
    val canSkip: Boolean get() = ui?.canSkip ?: !forceUpdate

    /**
     * A blank ui label falls back to the store label when isStoreLink is true, and to the
     * update-now label otherwise.
     */
    val buttonText: String get() = ui?.buttonText?.takeIf { it.isNotBlank() }
        ?: if (isStoreLink) "前往应用市场" else "立即更新"

    val cancelText: String get() = ui?.cancelText?.takeIf { it.isNotBlank() } ?: "以后再说"

    companion object {
        fun fromJson(json: JSONObject): AppUpdateInfo {
            // The package object is looked up under three key names, and the first one present is
            // used.
            val pkgObj = json.optJSONObject("pkg")
                ?: json.optJSONObject("package")
                ?: json.optJSONObject("packageInfo")

            val storeObj = json.optJSONObject("store")
            val uiObj = json.optJSONObject("ui")

            val latestName = json.optString("latestVersionName", "")
            // A blank or missing title is built from latestVersionName, or falls back to the bare
            // "new version" text when that name is also blank.
            val releaseTitle = json.optString("releaseTitle", "").ifBlank {
                if (latestName.isNotBlank()) "发现新版本 ${json.optString("latestVersionName", "")}" else "发现新版本"
            }

            return AppUpdateInfo(
                hasUpdate = json.optBoolean("hasUpdate", false),
                forceUpdate = json.optBoolean("forceUpdate", false),
                installMode = json.optString("installMode", "NO_UPDATE"),

                currentVersionCode = json.optLong("currentVersionCode", 0L),
                currentVersionName = json.optString("currentVersionName", ""),
                latestVersionCode = json.optLong("latestVersionCode", 0L),
                latestVersionName = json.optString("latestVersionName", ""),
                minSupportedVersionCode = json.optLong("minSupportedVersionCode", 0L),

                releaseTitle = releaseTitle,
                releaseNotes = json.optString("releaseNotes", ""),

                releaseId = (json.opt("releaseId")?.toString()?.toLongOrNull()),

                pkg = pkgObj?.let { AppUpdatePackageInfo.fromJson(it) },
                store = storeObj?.let { AppUpdateStoreInfo.fromJson(it) },
                ui = uiObj?.let { AppUpdateUiInfo.fromJson(it) }
            )
        }
    }
}
