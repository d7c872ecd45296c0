/*
 * Describes the device's manufacturer and brand for choosing a vendor push channel. from()
 * lowercases the Build fields so that the substring tests in the getters and the channel choice
 * match regardless of case. preferredChannels holds at most one channel, picked by the first brand
 * that matches in a fixed order.
 */
package com.taldefen.travelguard

import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * The getters assume lowercase manufacturer and brand. A profile built directly with "Huawei"
 * would fail contains("huawei").
 */
data class PushDeviceProfile(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val preferredChannels: List<PushChannel>
) {
    val isHuaweiLike: Boolean
        get() = manufacturer.contains("huawei") || brand.contains("huawei")

    val isHonorLike: Boolean
        get() = manufacturer.contains("honor") || brand.contains("honor")

    val isHuaweiOrHonorLike: Boolean
        get() = isHuaweiLike || isHonorLike

    val isXiaomiLike: Boolean
        get() = manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")

    val isVivoLike: Boolean
        get() = manufacturer.contains("vivo") || manufacturer.contains("iqoo") || brand.contains("vivo") || brand.contains("iqoo")

    companion object {
        fun from(context: Context): PushDeviceProfile {
            // Locale.ROOT keeps lowercasing independent of the device locale. A null field becomes
            // "unknown", which matches no vendor and leaves preferredChannels empty.
            val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: "unknown"
            val brand = Build.BRAND?.lowercase(Locale.ROOT) ?: "unknown"
            // Model keeps its original case and takes no part in matching.
            val model = Build.MODEL ?: "unknown"
            // Honor is checked before Huawei so Honor devices get their own channel
            val preferred = when {
                manufacturer.contains("honor") || brand.contains("honor") -> listOf(PushChannel.HONOR)
                manufacturer.contains("huawei") || brand.contains("huawei") -> listOf(PushChannel.HUAWEI)
                // The Redmi and Poco brands also map here; for example, brand "redmi" with
                // manufacturer "xiaomi" gives XIAOMI.
                manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") -> listOf(PushChannel.XIAOMI)
                manufacturer.contains("vivo") || manufacturer.contains("iqoo") || brand.contains("vivo") || brand.contains("iqoo") -> listOf(PushChannel.VIVO)
                else -> emptyList()
            }
            return PushDeviceProfile(
                manufacturer = manufacturer,
                brand = brand,
                model = model,
                preferredChannels = preferred
            )
        }
    }
}
