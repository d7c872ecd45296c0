/*
 * Two roles a user can hold: guide or tourist.
 */
package com.taldefen.travelguard.model

enum class UserRole {
    GUIDE,
    TOURIST
}
