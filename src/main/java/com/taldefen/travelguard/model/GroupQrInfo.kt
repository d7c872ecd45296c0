/*
 * Holds a group's name together with the string intended for its QR code.
 */
package com.taldefen.travelguard.model

data class GroupQrInfo(
    val groupName: String,
    val qrContent: String
)
