/*
 * Vendor push services that a device token can be uploaded under.
 */
package com.taldefen.travelguard

enum class PushChannel {
    HUAWEI,
    HONOR,
    XIAOMI,
    VIVO
}
