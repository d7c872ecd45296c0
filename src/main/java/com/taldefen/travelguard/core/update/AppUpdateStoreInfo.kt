/*
 * Carries the store name, store URL and market package for an update, parsed from JSON.
 */
package com.taldefen.travelguard.core.update

import org.json.JSONObject

data class AppUpdateStoreInfo(
    val storeName: String,
    val storeUrl: String,
    val marketPackage: String,
) {
    companion object {
        /**
         * Each missing key becomes an empty string.
         */
        fun fromJson(json: JSONObject) = AppUpdateStoreInfo(
            storeName = json.optString("storeName"),
            storeUrl = json.optString("storeUrl"),
            marketPackage = json.optString("marketPackage")
        )
    }
}
